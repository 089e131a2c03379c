/*
 * Writes info and error lines to logcat; String.valueOf turns a null message into the text "null"
 * instead of throwing.
 */
package com.melvolor.jiaoyou.b;

import android.util.Log;

/**
 * 日志输出，消息可以为 null。
 */
public class LogUtils {

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
