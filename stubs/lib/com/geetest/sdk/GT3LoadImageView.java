package com.geetest.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Geetest GT3 captcha SDK's loading view: not the real SDK; it only keeps its
 * size.
 */
public class GT3LoadImageView extends View {
    int loadViewWidth;
    int loadViewHeight;

    public GT3LoadImageView(Context context) {
        super(context);
    }

    public void setLoadViewWidth(int width) {
        loadViewWidth = width;
    }

    public void setLoadViewHeight(int height) {
        loadViewHeight = height;
    }
}
