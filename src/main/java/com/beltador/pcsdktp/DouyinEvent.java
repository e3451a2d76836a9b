/*
 * Formats the purchase details into one debug log line; nothing is sent anywhere.
 */
package com.beltador.pcsdktp;

import com.beltador.eki_library.log.PGLog;

/**
 * Stand-in for the Douyin (ByteDance) ad-attribution purchase event: there is no such SDK here,
 * so the event is only logged.
 */
public class DouyinEvent {

    public static void pay(String roleId, String orderId, String productId, String productName,
                           String productDesc, String price) {
        // Null arguments appear as "null" through string concatenation.
        PGLog.d("DouyinEvent.pay (stand-in, not sent): role=" + roleId + " order=" + orderId
                + " product=" + productId + " " + productName + " (" + productDesc + ") price=" + price);
    }
}
