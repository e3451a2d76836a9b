/*
 * Payment request details: the buyer's role and account, the product, the amount, the server and
 * zone, options such as payMethod and useUI, and a free-form extra JSON object. It has no JSON
 * annotations, so plain property names apply. Two accessors carry logic. getExtra creates an empty
 * object on first use, so callers can put keys without a null check. getPrice builds its text from
 * money instead of returning the stored price field.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.JSONObject;

public class PayData {
    public String roleId;
    public String openId;
    /**
     * Written by setPrice, but getPrice does not read it; getPrice formats money instead.
     */
    public String price;
    public String currency;
    /**
     * Numeric amount from which getPrice produces its text form.
     */
    public double money;
    public String productId;
    public String productName;
    public String productDesc;
    public int moneyNum;
    public String partyName;
    public int roleLevel;
    public String roleName;
    public int accountType;
    public int age;
    public String vipLevel;
    public String zoneId;
    public String serverId;
    public String attachment;
    public String zoneName;
    public int payMethod;
    public boolean useUI;
    /**
     * Stays null until getExtra creates it or setExtra assigns it.
     */
    public JSONObject extra;
    public String channelProductId;
    public String extDetail;

    public int getAccountType() {
        return accountType;
    }

    public int getAge() {
        return age;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getChannelProductId() {
        return channelProductId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getExtDetail() {
        return extDetail;
    }

    /**
     * Creates and stores an empty JSONObject when extra is null, so repeated calls return the same
     * object and keys put into it stay on this PayData. After setExtra(null), the next call starts
     * a fresh empty object.
     */
    public JSONObject getExtra() {
        if (extra == null) {
            extra = new JSONObject();
        }
        return extra;
    }

    public double getMoney() {
        return money;
    }

    public int getMoneyNum() {
        return moneyNum;
    }

    public String getOpenId() {
        return openId;
    }

    public String getPartyName() {
        return partyName;
    }

    public int getPayMethod() {
        return payMethod;
    }

    /**
     * Derives the text from money alone: whole amounts lose their fraction, and other amounts use
     * String.valueOf(double).
     */
    public String getPrice() {
        // money % 1 is zero only for whole values. For example, 6.0 takes the long cast and gives
        // "6", while 6.5 gives "6.5". A non-whole amount of 10 million or more comes out in
        // exponent form, e.g. 12345678.5 gives "1.23456785E7". NaN or infinite money fails the
        // test and prints as "NaN" or "Infinity".
        if(money % 1 == 0) {
            return String.valueOf((long)money);
        }
        return String.valueOf(money);
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean isUseUI() {
        return useUI;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setChannelProductId(String channelProductId) {
        this.channelProductId = channelProductId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setExtDetail(String extDetail) {
        this.extDetail = extDetail;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Only assigns price; money is unchanged, so getPrice returns the same text as before.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setUseUI(boolean useUI) {
        this.useUI = useUI;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
