/*
 * Lets an image file input choose between the camera and the gallery. onShowFileChooser stores the
 * page's callback and shows a two-item dialog. Picking an item creates an AcceptTakePhotoState or
 * an AcceptChooseImageState and hands it the same callback. From then on, activity results are
 * forwarded to that delegate. Cancelling the dialog answers null.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.gamelib.R;
import com.beltador.gamelib.utils.Res;

public class AcceptImageState extends BaseAcceptState {

    public final Activity activity;

    /**
     * Delegate chosen in the dialog; it is null until a choice is made, so results arriving before
     * that are dropped.
     */
    public AcceptTypeState imageState;

    public AcceptImageState(Activity activity) {
        this.activity = activity;
    }

    @Override
    public AcceptType geAcceptType() {
        return AcceptType.IMAGE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (imageState != null) imageState.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) return false;

        // Kept here as well as in the delegate so that cancelling the dialog, or a delegate that
        // declines, can still answer the page.
        setFilePathCallback(filePathCallback);

        String[] items = new String[]{
                Res.getString(R.string.pcsdk_webview_select_take_photo),
                Res.getString(R.string.pcsdk_webview_select_album)
        };

        new AlertDialog.Builder(activity)
                .setOnCancelListener(this::onDialogCancel)
                .setItems(items, (dialog, which) -> onSourceSelected(webView, filePathCallback, fileChooserParams, dialog, which))
                .show();

        return true;
    }

    private void onSourceSelected(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams, DialogInterface dialog, int which) {
        // Indexes follow the items array: 0 is take photo and 1 is album.
        switch (which) {
            case 0:
                imageState = new AcceptTakePhotoState(activity);
                break;

            case 1:
                imageState = new AcceptChooseImageState(activity);
                break;
        }

        // A false return means the delegate did not accept the request, so this state answers null
        // itself.
        boolean result = imageState.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        if (!result) {
            onReceiveValue(null);
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        onReceiveValue(null);
    }

}
