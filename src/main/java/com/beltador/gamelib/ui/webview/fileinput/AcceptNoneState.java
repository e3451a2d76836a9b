/*
 * Serves a file input with no accept type by letting the user pick the source: camera, gallery
 * and, on older devices or for apps targeting below Android 13, a generic file chooser. The chosen
 * source becomes the delegate. It receives the forwarded activity results, supplies the accept
 * type and gets the same page callback stored here. Because of that, cancelling the dialog or a
 * refused hand-off can still answer the page with null.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.gamelib.R;
import com.beltador.gamelib.utils.AppUtil;
import com.beltador.gamelib.utils.Res;

import java.util.ArrayList;
import java.util.List;

public class AcceptNoneState extends BaseAcceptState {

    public final Activity activity;

    public AcceptTypeState state;

    public AcceptNoneState(Activity activity) {
        this.activity = activity;
    }

    @Override
    public AcceptType geAcceptType() {
        // Once a source is chosen, its accept type is reported; before that, the inherited default
        // is returned.
        if (state != null) {
            return state.geAcceptType();
        }

        return super.geAcceptType();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (state != null) state.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) return false;

        setFilePathCallback(filePathCallback);

        List<String> items = new ArrayList<>(3);

        items.add(Res.getString(R.string.pcsdk_webview_select_take_photo));
        items.add(Res.getString(R.string.pcsdk_webview_select_album));
        // The file entry is added when either the device or the app's targetSdkVersion is below
        // TIRAMISU, e.g. an Android 13 device running an app that targets 32 still shows three
        // items.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || AppUtil.getAppInfo().targetSdkVersion<Build.VERSION_CODES.TIRAMISU) {
            items.add(Res.getString(R.string.pcsdk_webview_select_file));
        }

        new AlertDialog.Builder(activity)
                .setOnCancelListener(this::onDialogCancel)
                .setItems(items.toArray(new String[0]), (dialog, which) -> onSourceSelected(webView, filePathCallback, fileChooserParams, dialog, which))
                .show();

        return true;
    }

    private void onSourceSelected(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams, DialogInterface dialog, int which) {
        // Index 2 can only be picked when the third item was added in onShowFileChooser.
        switch (which) {
            case 0:
                state = new AcceptTakePhotoState(activity);
                break;

            case 1:
                state = new AcceptChooseImageState(activity);
                break;

            case 2:
                state = new AcceptFileState(activity);
                break;
        }
        // If the chosen source returns false, this state closes the request with null.
        boolean result = state.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        if (!result) {
            onReceiveValue(null);
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        onReceiveValue(null);
    }

}
