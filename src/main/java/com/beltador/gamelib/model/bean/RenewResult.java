/*
 * Holds the refresh token that UserApi.renewal returns, with ret and msg from BaseSvrResult.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The refresh-token renewal answer.
 */
public class RenewResult extends BaseSvrResult {
    /**
     * Binds the key refresh_token to this field for both reading and writing.
     */
    @JSONField(name = "refresh_token")
    public String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
