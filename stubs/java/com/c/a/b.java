package com.c.a;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK, under the name the app calls (stubs/): it logs pages and
 * sessions under the tag "Analytics" and sends nothing.
 */
public class b {
    private static final String TAG = "Analytics";

    public static void a(String page) {
        Log.i(TAG, "page start " + page);
    }

    public static void b(String page) {
        Log.i(TAG, "page end " + page);
    }

    public static void b(Context context) {
        Log.i(TAG, "session resume " + context.getClass().getSimpleName());
    }

    public static void a(Context context) {
        Log.i(TAG, "session pause " + context.getClass().getSimpleName());
    }
}
