/*
 * Takes a new photo with the camera for a web page's file input. onTakePhoto chains two permission
 * requests, CAMERA and then READ_MEDIA_IMAGES. Only when both succeed does it create a jpg in the
 * app's external web folder and start the image-capture activity with that file as output. The
 * output Uri waits in imageUri until onActivityResult returns it to the page. A denied camera
 * gives a tip and then null, a denied media permission gives a dialog and then null on dismiss,
 * and a stream error gives null.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.R;
import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.rx.CompliancePermissionObservable;
import com.beltador.gamelib.utils.MainThreadUtil;
import com.beltador.gamelib.utils.Res;
import com.beltador.gamelib.utils.Results;

import io.reactivex.ObservableSource;

import java.io.File;

public class AcceptTakePhotoState extends BaseAcceptState {

    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final int REQUEST_CAMERA = 999;

    public final Activity activity;
    /**
     * Output location of the pending capture; it is set just before the camera starts and cleared
     * once delivered.
     */
    public Uri imageUri;

    public AcceptTakePhotoState(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs inside flatMap after the camera request. Throwing here turns a camera refusal into a
     * stream error, which skips the media request and lands in handleFailure with a null answer.
     */
    private ObservableSource<Compliance> requestAlbumPermission(Compliance compliance) {
        if (!Results.isSuccess(compliance) || !compliance.isGranted()) {
            InputFilePermissions.shouldShowTips(activity, geAcceptType(), CAMERA);
            throw new RuntimeException();
        }

        return CompliancePermissionObservable.create(Manifest.permission.READ_MEDIA_IMAGES);

    }

    /**
     * Receives the READ_MEDIA_IMAGES result, because requestAlbumPermission already consumed the
     * camera result.
     */
    private void onCameraPermission(Compliance compliance) {
        if (Results.isSuccess(compliance) && compliance.isGranted()) {
            // Named by the current time in milliseconds, e.g. a time of 1234567 gives 1234567.jpg,
            // so successive captures get distinct files.
            File file = new File(activity.getExternalFilesDir("web"), System.currentTimeMillis() + ".jpg");
            imageUri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = TakePhotoProvider.getUriForFile(activity, file);
            }

            chooseImageFromCamera(activity, imageUri, REQUEST_CAMERA);
        } else {
            // The dialog is posted to the main thread, and the page is answered only after the
            // user dismisses it.
            showPromptDialog(Res.getString(R.string.pcsdk_webview_denie_access_album_with_camera), Res.getString(R.string.pcsdk_webview_ok), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PGLog.d("prompt dialog dismiss");
                    onReceiveValue(null);
                }
            });
        }
    }

    /**
     * Static so callers can start a capture with their own Uri and request code; a null Uri leaves
     * the output unset and a null activity launches nothing.
     */
    public static void chooseImageFromCamera(Activity context, Uri cameraUri, int requestCode) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, this grants read access to the Uri passed in the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        }

        if (context != null) {
            context.startActivityForResult(intent, requestCode);
        }

    }

    private void onTakePhoto() {
        CompliancePermissionObservable.create(CAMERA)
                .flatMap(this::requestAlbumPermission)
                .subscribe(this::onCameraPermission, this::handleFailure);
    }

    @Override
    public AcceptType geAcceptType() {
        return AcceptType.IMAGE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        // Only a successful REQUEST_CAMERA result with a pending Uri yields an answer; the Uri is
        // then cleared so it is returned once.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (imageUri != null) {
                results = new Uri[]{imageUri};
                imageUri = null;
            }

        }

        // Runs for every forwarded result, so a cancelled capture answers null.
        onReceiveValue(results);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null) return false;

        setFilePathCallback(filePathCallback);
        onTakePhoto();

        return true;
    }

    private void handleFailure(Throwable throwable) {
        onReceiveValue(null);
    }

    /**
     * Posted through MainThreadUtil so the dialog is built on the main thread whatever thread
     * calls this; the OK button only dismisses the dialog, which fires the listener.
     */
    private void showPromptDialog(CharSequence message, CharSequence phrase, final DialogInterface.OnDismissListener onDismissListener) {
        MainThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(phrase, null)
                        .setOnDismissListener(onDismissListener)
                        .create()
                        .show();
            }
        });
    }
}
