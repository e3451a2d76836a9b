package com.geetest.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Geetest GT3 captcha SDK's loading view: not the real SDK. The stand-in's plain
 * dialog shows no loading view, so its size has no effect.
 */
public class GT3LoadImageView extends View {
    public GT3LoadImageView(Context context) {
        super(context);
    }

    public void setLoadViewWidth(int width) {
    }

    public void setLoadViewHeight(int height) {
    }
}
