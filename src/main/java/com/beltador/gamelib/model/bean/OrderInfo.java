/*
 * Order record that fastjson maps to and from JSON. The @JSONField annotations map snake_case keys
 * such as order_id, accnt_id and notify_url onto camelCase fields. timestamp and sign carry no
 * annotation, so their field names double as keys. It holds no logic: the public fields are also
 * reachable through plain getters and setters.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class OrderInfo {
    @JSONField(name = "order_id")
    public String orderId;
    @JSONField(name = "accnt_id")
    public String accntId;
    @JSONField(name = "access_token")
    public String accessToken;
    @JSONField(name = "order_extra")
    public String orderExtra;
    /**
     * This key is camelCase channelOrderID, unlike the snake_case keys around it, so any rename
     * must keep that exact spelling with the capital ID.
     */
    @JSONField(name = "channelOrderID")
    public String channelOrderId;
    /**
     * The field and its key differ here: payNotifyUrl reads and writes notify_url.
     */
    @JSONField(name = "notify_url")
    public String payNotifyUrl;
    public String timestamp;
    public String sign;

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccntId() {
        return accntId;
    }

    public String getChannelOrderId() {
        return channelOrderId;
    }

    public String getOrderExtra() {
        return orderExtra;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccntId(String accntId) {
        this.accntId = accntId;
    }

    public void setChannelOrderId(String channelOrderId) {
        this.channelOrderId = channelOrderId;
    }

    public void setOrderExtra(String orderExtra) {
        this.orderExtra = orderExtra;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
