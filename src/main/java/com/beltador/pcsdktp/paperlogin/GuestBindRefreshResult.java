/*
 * Adds a refresh_token field to BaseSvrResult, read back through getRefreshToken.
 */
package com.beltador.pcsdktp.paperlogin;

import com.beltador.gamelib.model.bean.BaseSvrResult;

/**
 * The answer of binding a guest to a phone: the bound account's new refresh token.
 */
public class GuestBindRefreshResult extends BaseSvrResult {
    public String refresh_token;

    public String getRefreshToken() {
        return refresh_token;
    }
}
