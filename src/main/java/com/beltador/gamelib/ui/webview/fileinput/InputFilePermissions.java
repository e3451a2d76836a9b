/*
 * Maps denied permissions to user-facing prompt strings and shows them as toasts. The storage and
 * media-image permissions share one mapping whose wording depends on whether the input accepts
 * images. Camera and microphone have their own text, and any other permission has none.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.Manifest;
import android.content.Context;

import com.beltador.gamelib.R;
import com.beltador.gamelib.utils.PermissionUtils;
import com.beltador.gamelib.utils.Res;
import com.beltador.gamelib.utils.ToastUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class InputFilePermissions {

    /**
     * Returns null for a null or unlisted permission, which shouldShowTips treats as no prompt.
     */
    public static String getPermissionPrompt(AcceptType acceptType, String permission){
        if (permission == null) return null;
        switch (permission){
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                if (acceptType== AcceptType.IMAGE){
                    return Res.getString(R.string.pcsdk_webview_denie_access_album);
                } else {
                    return Res.getString(R.string.pcsdk_webview_denie_access_file);
                }
            case Manifest.permission.CAMERA:
                return Res.getString(R.string.pcsdk_webview_denie_access_camera);
            case Manifest.permission.RECORD_AUDIO:
                return Res.getString(R.string.pcsdk_webview_denie_access_mi);
            default:
                return null;
        }
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return PermissionUtils.checkPermisson(ctx, permission);
    }

    public static boolean shouldShowTips(Context context, AcceptType acceptType, String... permissions) {
        // A LinkedHashSet drops repeated prompts but keeps first-seen order; e.g.
        // READ_MEDIA_IMAGES and WRITE_EXTERNAL_STORAGE for an IMAGE input map to the same album
        // text and give a single toast.
        Set<String> prompts = new LinkedHashSet<>();

        for (String permission : permissions) {
            String prompt = getPermissionPrompt(acceptType, permission);

            if (prompt != null) {
                prompts.add(prompt);
            }
        }

        // Returns false when no permission had a prompt, so nothing is shown.
        if (prompts.isEmpty()) return false;
        for (String prompt : prompts) {
            ToastUtils.bottomToastOnUiThread(context,prompt);
        }

        return true;
    }
}
