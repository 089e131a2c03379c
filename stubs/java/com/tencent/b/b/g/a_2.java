package com.tencent.b.b.g;

/**
 * Stand-in for the WeChat SDK's pay request, under the name the app calls (stubs/).
 * c: appId, d: partnerId, e: prepayId, f: nonceStr, g: timeStamp, h: packageValue, i: sign.
 */
public class a_2 extends com.tencent.b.b.d.a_2 {
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
