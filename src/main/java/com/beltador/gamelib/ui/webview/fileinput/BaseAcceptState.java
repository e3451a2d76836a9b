/*
 * Shared one-shot callback handling for the accept states: a state stores the page's callback,
 * delivers one result through onReceiveValue, then clears it, so later deliveries do nothing until
 * a new callback is set.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.net.Uri;
import android.webkit.ValueCallback;

public abstract class BaseAcceptState implements AcceptTypeState {

    public volatile ValueCallback<Uri[]> filePathCallback;

    @Override
    public boolean isCallbackReleased() {
        return filePathCallback == null;
    }

    @Override
    public void onReceiveValue(Uri[] values) {
        if (!isCallbackReleased()) {
            try {
                // An exception thrown by the callback is printed and swallowed, and the callback
                // is still released below.
                filePathCallback.onReceiveValue(values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            releaseCallback();
        }
    }

    @Override
    public void releaseCallback() {
        filePathCallback = null;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

}
