package com.beltador.gamelib.ui.webview.fileinput;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.rx.CompliancePermissionObservable;
import com.beltador.gamelib.utils.Results;

public class AcceptChooseImageState extends BaseAcceptState {

    /**
     * Request code given to the picker; a result under any other code is not read and the page
     * gets null.
     */
    public static final int REQUEST_GALLERY = 950;

    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public final Activity activity;

    public AcceptChooseImageState(Activity activity) {
        this.activity = activity;
    }

    private void chooseImageFromAlbum() {
        CompliancePermissionObservable.create(Manifest.permission.READ_MEDIA_IMAGES)
                .subscribe(this::handlePermission, this::handlePermissionError);
    }

    /**
     * Static so other code can launch the same image picker with its own request code; the answer
     * returns to the activity's onActivityResult under that code.
     */
    public static void chooseImageFromAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public AcceptType geAcceptType() {
        return AcceptType.IMAGE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();

            // A multi-item result copies each item's Uri in order, e.g. three picked images give
            // an array of length 3.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            // A single data Uri, when present, replaces any array built from the clip list, so an
            // intent carrying both yields a one-element array.
            if (dataString != null)
                results = new Uri[]{Uri.parse(dataString)};

        }
        // Runs for every forwarded result, so a cancelled picker or another request code answers
        // the page with null and frees the callback.
        onReceiveValue(results);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) return false;

        // Stored before the asynchronous permission request because both permission handlers
        // answer through it later.
        setFilePathCallback(filePathCallback);
        chooseImageFromAlbum();

        return true;
    }

    private void handlePermission(Compliance compliance) {
        // Needs both a successful result and an explicit grant; anything else toasts the album tip
        // and answers null so the page is not left waiting.
        if (Results.isSuccess(compliance) && compliance.isGranted()) {
            chooseImageFromAlbum(activity, REQUEST_GALLERY);
        } else {
            InputFilePermissions.shouldShowTips(activity, geAcceptType(), Manifest.permission.READ_MEDIA_IMAGES);
            onReceiveValue(null);
        }
    }

    private void handlePermissionError(Throwable throwable) {
        onReceiveValue(null);
    }

}
