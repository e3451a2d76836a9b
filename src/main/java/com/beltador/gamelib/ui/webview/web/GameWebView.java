/*
 * A WebView configured in its constructor: scripts and DOM storage are on, and a wide viewport in
 * overview mode fits pages to the screen width. A plain WebViewClient is set as well.
 */
package com.beltador.gamelib.ui.webview.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The SDK's WebView: scripts and DOM storage on, links open in the view itself.
 */
public class GameWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public GameWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Without a WebViewClient, WebView hands link clicks to another app; the default client
        // keeps them in this view.
        setWebViewClient(new WebViewClient());
    }
}
