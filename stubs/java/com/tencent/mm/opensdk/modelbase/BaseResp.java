package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK's base response (stubs/).
 */
public class BaseResp {
    /**
     * Concrete here and without the transaction field of WeChat's abstract BaseResp.
     */
    public int errCode;
    public String errStr;
    public String openId;
}
