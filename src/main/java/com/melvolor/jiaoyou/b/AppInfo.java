/*
 * Static helpers that read the app's package name and manifest meta-data, and Base64-encode text.
 * Every lookup falls back to an empty string, so callers can join the results into URLs without
 * null checks.
 */
package com.melvolor.jiaoyou.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 应用信息：包名、manifest 中的 meta-data。
 */
public class AppInfo {

    public static String encodeBase64(String text) {
        // UTF-8 bytes encoded with NO_WRAP, so the output has no line breaks or trailing newline.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 返回 application 下 meta-data 的值，没有时返回空字符串。
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data values can be of any type, such as integers, and String.valueOf turns each
            // into text; a missing bundle or key falls through to the empty string.
            if (info.metaData != null && info.metaData.get(name) != null) {
                return String.valueOf(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also reached when the package lookup throws NameNotFoundException.
        return "";
    }
}
