package com.tencent.b.b.d;

/**
 * Stand-in for the WeChat SDK's base response, under the name the app calls (stubs/).
 * a: errCode, b: errStr, d: openId.
 */
public class b {
    public int a;
    public String b;
    public String d;
}
