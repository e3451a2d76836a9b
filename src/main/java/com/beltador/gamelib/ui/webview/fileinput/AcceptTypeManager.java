/*
 * Front object the WebView's chrome client talks to. It holds the current accept state, wraps each
 * page callback in a CallbackWrapper, and forwards chooser requests and activity results to that
 * state. setAcceptType swaps the state from the input's accept string before a chooser opens;
 * until then a generic file state is used.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AcceptTypeManager implements AcceptTypeState {

    public final Activity activity;
    /**
     * Volatile so a swap made in setAcceptType is seen by the thread that later forwards requests.
     */
    public volatile AcceptTypeState acceptTypeState;
    public ValueCallback<Uri[]> callback;

    public AcceptTypeManager(Activity activity) {
        this.activity = activity;

        acceptTypeState = new AcceptFileState(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        acceptTypeState.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveValue(Uri[] values) {
        if (callback != null) {
            callback.onReceiveValue(values);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Wrapping makes the page callback fire at most once, even when a parent state and its
        // delegate both try to answer.
        callback = new CallbackWrapper<>(filePathCallback);

        return acceptTypeState.onShowFileChooser(webView, callback, fileChooserParams);
    }

    public void setAcceptType(String mimeTypes) {
        BaseAcceptState state;
        if (mimeTypes == null || mimeTypes.matches("\\s*")) {
            state = new AcceptNoneState(activity);

        } else if (mimeTypes.matches("image/.*")) {
            state = new AcceptImageState(activity);

        } else {
            state = new AcceptFileState(activity);
        }

        // The old state's callback is cleared so a late answer from it no longer reaches the page.
        if (acceptTypeState != null) {
            acceptTypeState.releaseCallback();
        }

        acceptTypeState = state;
    }

}
