package com.geetest.sdk;

/**
 * Stand-in for the Geetest GT3 captcha SDK's callbacks: not the real SDK. See GT3GeetestUtils for
 * when the stand-in calls each.
 */
public abstract class GT3Listener {

    public abstract void onReceiveCaptchaCode(int code);

    public abstract void onStatistics(String json);

    /**
     * The captcha dialog is up.
     */
    public void onDialogReady(String duration) {
    }

    public abstract void onClosed(int num);

    public abstract void onSuccess(String result);

    public abstract void onFailed(GT3ErrorBean errorBean);

    public abstract void onButtonClick();

    public abstract void onDialogResult(String result);
}
