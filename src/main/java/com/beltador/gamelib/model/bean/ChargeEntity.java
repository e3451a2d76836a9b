/*
 * Groups one payment's inputs in public fields with getters; this class sets none of them, so each
 * stays null until the caller or the JSON fills it.
 */
package com.beltador.gamelib.model.bean;

/**
 * One payment: the game's pay data, the server's order for it and the charge type that picks the
 * pay channel (WeChat or Alipay).
 */
public class ChargeEntity {
    public PayData paydata;
    public OrderInfo orderInfo;
    public String chargeType;

    public PayData getPaydata() {
        return paydata;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public String getChargeType() {
        return chargeType;
    }
}
