/*
 * Shows the rationale as a remote page. Each create call builds a new GameWebView, starts loading
 * the stored URL, and keeps link clicks and back presses inside that view; the factory itself
 * holds nothing but the URL.
 */
package com.beltador.gamelib.utils.rationale.factory;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltador.gamelib.ui.webview.web.GameWebView;
import com.beltador.gamelib.utils.rationale.RationaleViewFactory;

/**
 * url话术view(应用默认风格)
 */
public class WebRationaleFactory implements RationaleViewFactory {


    /**
     * Used both for the first page load and in toString.
     */
    public String url;

    public WebRationaleFactory(String url) {
        this.url = url;
    }

    /**
     * 字符化
     * */
    public String toString() {
        return "WebUrl:"+url;
    }

    @Override
    public View create(Context context) {
        GameWebView webView = new GameWebView(context);
        webView.loadUrl(url);
        // The client is attached after loadUrl has already been called. Links beginning with
        // "http", which includes "https", are loaded into this same view; every link, of any
        // scheme, gets false, which leaves the WebView to handle it as well.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("http")) {
                    view.loadUrl(url);
                }
                return false;
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The back key's press first steps back through this view's page history. It is
                // passed on only when there is no history left; its release is always passed on.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        return webView;
    }

    public static RationaleViewFactory create(String url) {
        return new WebRationaleFactory(url);
    }

}
