package com.tencent.b.b.h;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's API factory, under the name the app calls (stubs/).
 */
public class d {

    public static a_2 a(Context context, String appId) {
        return new a_2(context, appId);
    }
}
