/*
 * Copies three known keys from the payment SDK's answer map into final fields; a null map leaves
 * all three null.
 */
package com.beltador.pcsdktp;

import java.util.Map;

/**
 * Alipay's payV2 answer: resultStatus (9000 paid, 8000 in process, 6001 cancelled, ...), result
 * (the signed order result) and memo.
 */
public class PayResult {

    private final String resultStatus;
    private final String result;
    private final String memo;

    public PayResult(Map<String, String> raw) {
        resultStatus = raw == null ? null : raw.get("resultStatus");
        result = raw == null ? null : raw.get("result");
        memo = raw == null ? null : raw.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // memo has no getter and can be seen only through this string.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
