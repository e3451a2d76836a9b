/*
 * A file-input handler takes the page callback in onShowFileChooser and answers it later from
 * onActivityResult or onReceiveValue. The defaults fit a handler that keeps no callback: it is
 * always released, has nothing to drop and accepts any file.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * One way of answering a page's {@code <input type=file>}: it takes the page's callback in
 * onShowFileChooser and answers it once, with the chosen URIs or null.
 */
public interface AcceptTypeState {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onReceiveValue(Uri[] values);

    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    /**
     * True when no page callback is waiting for an answer.
     */
    default boolean isCallbackReleased() {
        return true;
    }

    /**
     * Drops the waiting page callback without answering it.
     */
    default void releaseCallback() {
    }

    /**
     * Unless a handler overrides this, it counts as accepting any file.
     */
    default AcceptType geAcceptType() {
        return AcceptType.FILE;
    }
}
