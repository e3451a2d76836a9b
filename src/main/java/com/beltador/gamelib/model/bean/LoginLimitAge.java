/*
 * Holds the login age limit settings that ServerConfig reads from its login_limit_age key: an
 * on/off flag and a min value.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class LoginLimitAge {
    /**
     * switch is a Java keyword, so this annotation maps that JSON key onto limitSwitch.
     */
    @JSONField(name = "switch")
    public boolean limitSwitch;
    public int min;

    public int getMin() {
        return min;
    }

    public boolean isLimitSwitch() {
        return limitSwitch;
    }

    public void setLimitSwitch(boolean limitSwitch) {
        this.limitSwitch = limitSwitch;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
