package com.tencent.b.b.d;

/**
 * Stand-in for the WeChat SDK's base request, under the name the app calls (stubs/).
 * a: transaction, b_3: openId.
 */
public class a_2 {
    public String a;
    public String b_3;
}
