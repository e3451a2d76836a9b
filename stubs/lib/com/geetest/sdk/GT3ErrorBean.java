package com.geetest.sdk;

/**
 * Stand-in for the Geetest GT3 captcha SDK's error: not the real SDK.
 */
public class GT3ErrorBean {
    final String errorCode;
    final String errorDesc;

    GT3ErrorBean(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        return "GT3ErrorBean{errorCode='" + errorCode + "', errorDesc='" + errorDesc + "'}";
    }
}
