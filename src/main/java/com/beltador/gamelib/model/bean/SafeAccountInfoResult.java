/*
 * Extends BaseSvrResult with two strings. @JSONField maps the all-lowercase JSON keys safephone
 * and safeemail onto the camelCase fields safePhone and safeEmail.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class SafeAccountInfoResult extends BaseSvrResult {
    @JSONField(name = "safephone")
    public String safePhone;
    @JSONField(name = "safeemail")
    public String safeEmail;

    public String getSafeEmail() {
        return safeEmail;
    }

    public String getSafePhone() {
        return safePhone;
    }

    public void setSafeEmail(String safeEmail) {
        this.safeEmail = safeEmail;
    }

    public void setSafePhone(String safePhone) {
        this.safePhone = safePhone;
    }
}
