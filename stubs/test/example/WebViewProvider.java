package example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's WebView provider (stubs/): Robolectric's host has none, so the
 * platform's WebChromeClient.FileChooserParams.parseResult throws there. Only that part is
 * played: the picked Uri on RESULT_OK, null otherwise.
 */
public class WebViewProvider {

    /** Installs the stand-in, or takes it away again with installed false. */
    public static void install(boolean installed) throws Exception {
        // Only the intent's data Uri is returned; the platform's parser also reads a ClipData
        // holding several picked files, which this stub drops.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult")
                        && (int) args[0] == Activity.RESULT_OK && args[1] != null && ((Intent) args[1]).getData() != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null);
        Field field = WebViewFactory.class.getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, installed ? provider : null);
    }
}
