package com.geetest.sdk;

import com.geetest.sdk.utils.GT3ServiceNode;

import org.json.JSONObject;

/**
 * Stand-in for the Geetest GT3 captcha SDK's settings: not the real SDK. The stand-in reads the
 * listener, the API1 JSON and canceledOnTouchOutside; it shows no real captcha and calls no
 * captcha service, so the other settings have no effect.
 */
public class GT3ConfigBean {
    boolean canceledOnTouchOutside = true;
    GT3Listener listener;
    JSONObject api1Json;

    public void setPattern(int pattern) {
    }

    public void setLang(String lang) {
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setTimeout(int timeout) {
    }

    public void setWebviewTimeout(int webviewTimeout) {
    }

    public void setGt3ServiceNode(GT3ServiceNode serviceNode) {
    }

    public void setLoadImageView(GT3LoadImageView loadImageView) {
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }
}
