package com.tencent.b.b.h;

/**
 * Stand-in for the WeChat SDK's event handler, under the name the app calls (stubs/).
 */
public interface b {
    void onReq(com.tencent.b.b.d.a_2 req);

    void onResp(com.tencent.b.b.d.b resp);
}
