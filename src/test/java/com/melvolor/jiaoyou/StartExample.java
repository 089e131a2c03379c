/*
 * Builds the manifest's launcher activity through Robolectric, lets the main looper run, then
 * prints the toolbar, title, last loaded URL and the Wxpay JavaScript bridge of the
 * WebViewActivity it gets, and renders its decor view to a PNG. The SiteServer is set as the JVM's
 * proxy before the activity is built, so any plain-HTTP request made during setup already reaches
 * it. The server is stopped only on the last line, so a failure earlier leaves it running until
 * the JVM exits.
 */
package com.melvolor.jiaoyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import example.SiteServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app from its launcher intent under Robolectric, with the site-server
 * stand-in behind the proxy setting, prints what the screen shows and saves it to
 * target/screen.png. Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        SiteServer site = new SiteServer();
        site.useAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is looked up from the launch intent rather than named here; the cast
        // on the next line throws ClassCastException if that activity is not a WebViewActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        WebViewActivity screen = (WebViewActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what setup posted to the main looper, so the printed state includes it.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("toolbar: " + (screen.toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("title: " + screen.titleView.getText());
        System.out.println("url: " + shadowOf(screen.webView).getLastLoadedUrl());
        System.out.println("javascript interfaces: " + (shadowOf(screen.webView).getJavascriptInterface("Wxpay") != null ? "Wxpay" : "none"));

        View root = screen.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        site.stop();
    }
}
