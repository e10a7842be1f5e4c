// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), written for this project: a billing
// stand-in that takes no money and answers "not paid".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /**
     * Set only by tests: true makes payV2 answer paid ("9000"). Nothing in the app or in the
     * stand-ins sets it.
     */
    public static volatile boolean paidForTests = false;

    public PayTask(Activity activity) {
    }

    /**
     * Answers at once, on the calling thread: resultStatus "6001" (the user left the payment),
     * or "9000" (paid) when a test has set paidForTests.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (paidForTests) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}
