/*
 * Response bean for the pay-way configuration: the public fields are filled from the server's
 * JSON, and payMsg holds PayWay entries of the kind PayChooseDialog.setPayWay shows.
 */
package com.beltador.pcsdktp.paperpay;

import com.beltador.gamelib.model.bean.BaseSvrResult;

import java.util.List;

/**
 * The server's answer to {@link OrderConfigApi#getConfig()}: the pay ways the pay dialog offers.
 */
public class PayWayConfig extends BaseSvrResult {

    public Config config;

    public Config getConfig() {
        return config;
    }

    public static class Config {

        public List<PayWay> payMsg;

        public List<PayWay> getPayMsg() {
            return payMsg;
        }
    }

    /**
     * One pay way: its {@code PayData} pay method and the name shown for it.
     */
    public static class PayWay {

        /**
         * The dialog's pick copies this into PayData; PayOrder.chargeType maps only 2, 3, 5 and 6.
         */
        public int payMethod;

        public String name;
    }
}
