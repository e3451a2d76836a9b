package com.geetest.sdk;

import com.geetest.sdk.utils.GT3ServiceNode;

import org.json.JSONObject;

/**
 * Stand-in for the Geetest GT3 captcha SDK's settings: not the real SDK. The stand-in reads the
 * listener, the API1 JSON and canceledOnTouchOutside; the rest is only recorded.
 */
public class GT3ConfigBean {
    int pattern;
    String lang;
    boolean canceledOnTouchOutside = true;
    int timeout;
    int webviewTimeout;
    GT3ServiceNode serviceNode;
    GT3LoadImageView loadImageView;
    GT3Listener listener;
    JSONObject api1Json;

    public void setPattern(int pattern) {
        this.pattern = pattern;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setGt3ServiceNode(GT3ServiceNode serviceNode) {
        this.serviceNode = serviceNode;
    }

    public void setLoadImageView(GT3LoadImageView loadImageView) {
        this.loadImageView = loadImageView;
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }
}
