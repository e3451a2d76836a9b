/*
 * Extends BaseSvrResult with one ChargeInfo under the all-lowercase name chargeinfo; it is null
 * until set.
 */
package com.beltador.gamelib.model.bean;

public class QueryChargeResult extends BaseSvrResult {
    public ChargeInfo chargeinfo;

    public ChargeInfo getChargeinfo() {
        return chargeinfo;
    }

    public void setChargeinfo(ChargeInfo chargeinfo) {
        this.chargeinfo = chargeinfo;
    }
}
