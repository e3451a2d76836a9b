/*
 * Writes one debug log line with a purchase's order id and result code, and does nothing else with
 * the purchase.
 */
package com.beltador.pcsdktp.oceanengine;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.model.bean.ChargeEntity;

/**
 * Stand-in for Ocean Engine's AppLog purchase report: there is no such SDK here, so the purchase
 * is only logged.
 */
public class BytedanceApplog {

    /** result: 0 paid, -1 failed, -2 cancelled; charge may be null. */
    public static void purchase(ChargeEntity charge, int result) {
        // The order id is empty when charge or its order info is null, so a null charge still
        // logs.
        String order = charge == null || charge.getOrderInfo() == null ? "" : charge.getOrderInfo().getOrderId();
        PGLog.d("BytedanceApplog.purchase (stand-in, not sent): order=" + order + " result=" + result);
    }
}
