package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK's base request (stubs/).
 */
public class BaseReq {
    /**
     * Concrete here with no getType or checkArgs; WeChat's BaseReq is abstract.
     */
    public String transaction;
    public String openId;
}
