package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's PayTask (billing): not the real SDK. Answers unpaid: the player
 * cancelled (6001), unless a test set another result with {@link #setResult}. Its memo is the
 * stand-in's own text.
 */
public class PayTask {

    private static volatile Map<String, String> result;

    public PayTask(Activity activity) {
    }

    /** Stand-in only: the next answers of payV2; null for the cancelled answer. */
    public static void setResult(Map<String, String> next) {
        result = next;
    }

    /**
     * Ignores orderInfo and showLoading, unlike Alipay's PayTask, which pays the order the string
     * describes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> next = result;
        if (next != null) {
            return new HashMap<>(next);
        }
        Map<String, String> cancelled = new HashMap<>();
        cancelled.put("resultStatus", "6001");
        cancelled.put("memo", "stand-in: cancelled");
        cancelled.put("result", "");
        return cancelled;
    }
}
