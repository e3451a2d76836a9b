/*
 * Handles a generic file input. It asks for WRITE_EXTERNAL_STORAGE and, on a grant, launches the
 * chooser intent built by the WebView's FileChooserParams, then returns the single picked Uri to
 * the page. A refusal shows a tip and answers null, and a failed permission stream answers null.
 * The callback is stored before the request so every branch can close it.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.rx.CompliancePermissionObservable;
import com.beltador.gamelib.utils.Results;

public class AcceptFileState extends BaseAcceptState {

    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public final Activity activity;

    public AcceptFileState(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;

        // The request code is not checked here; any successful result with a data Uri becomes a
        // one-element array, and everything else, a null intent included, delivers null.
        if (resultCode == Activity.RESULT_OK) {

            Uri result = intent == null ? null : intent.getData();
            if (result != null) {
                results = new Uri[]{result};
            }
        }

        onReceiveValue(results);
    }

    private void launchFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams, Compliance compliance) {
        if (Results.isSuccess(compliance) && compliance.isGranted()) {
            setFilePathCallback(filePathCallback);
            Intent intent = fileChooserParams.createIntent();
            // Request code 1 is not inspected by onActivityResult, so the next result the activity
            // forwards is read as the chooser's answer.
            activity.startActivityForResult(intent, 1);
        } else {
            InputFilePermissions.shouldShowTips(activity, geAcceptType(), WRITE_EXTERNAL_STORAGE);
            onReceiveValue(null);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) return false;
        setFilePathCallback(filePathCallback);
        CompliancePermissionObservable.create(WRITE_EXTERNAL_STORAGE)
                .subscribe(compliance -> launchFileChooser(filePathCallback,fileChooserParams,compliance),
                        throwable -> onReceiveValue(null));
        return true;
    }

}
