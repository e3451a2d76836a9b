/*
 * A FileProvider whose helper looks up this provider's authority from the package manager at run
 * time. It builds the file's content URI with that authority, so callers need not hard-code it.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Shares the camera's output file (under getExternalFilesDir("web")) with the camera app. Its
 * authority is the one the manifest gives it ({@code <applicationId>.pcsdk.takephoto}).
 */
public class TakePhotoProvider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        try {
            String authority = context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, TakePhotoProvider.class), 0).authority;
            return getUriForFile(context, authority, file);
        } catch (PackageManager.NameNotFoundException e) {
            // When the provider is missing from the manifest, the checked lookup failure becomes
            // an unchecked error that keeps its cause.
            throw new IllegalStateException("TakePhotoProvider is not declared in the manifest", e);
        }
    }
}
