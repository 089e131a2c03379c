package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (stubs/). Alipay is a billing service and is not rebuilt: the
 * order is never paid here, and the answer is "6001" (cancelled), never "9000", unless a test's
 * own call to setResultStatus sets it.
 */
public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the resultStatus Alipay answers the next orders with. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * Returns at once with no payment screen or network call, unlike Alipay's payV2, which blocks
     * while the user pays.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", resultStatus);
        result.put("memo", "9000".equals(resultStatus) ? "" : "用户中途取消");
        result.put("result", "9000".equals(resultStatus) ? orderInfo : "");
        return result;
    }
}
