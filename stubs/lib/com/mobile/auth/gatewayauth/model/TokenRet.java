package com.mobile.auth.gatewayauth.model;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the Aliyun number-auth SDK (com.mobile.auth.gatewayauth): not the real SDK.
 * An answer: code (600000 token, 600001 page shown, 600024 environment ready, others failures),
 * msg and, with 600000, the token.
 */
public class TokenRet {
    public String code;
    public String msg;
    public String token;

    public static TokenRet fromJson(String json) {
        return JSON.parseObject(json, TokenRet.class);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
