/*
 * Reads one permission's state under the name that PermissionProcessor.resolve gives and hands it
 * to the callback.
 */
package com.beltador.gamelib.permission;

import android.app.Activity;

import com.beltador.gamelib.model.bean.PermissionInfo;
import com.beltador.gamelib.utils.MainThreadUtil;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.PermissionUtils;

public class PermissionInfoUtils {

    /**
     * Reports whether the permission is granted and whether it may still be asked: never asked
     * before, or the system still allows explaining it (denied once, not "don't ask again").
     * The answer comes on the main thread.
     */
    public static void getPermissionInfo(String permission, IGetPermissionInfoCallback callback) {
        // resolve maps READ_MEDIA_IMAGES to a storage permission below API 33, so the state read
        // here matches what would be requested.
        String name = PermissionProcessor.resolve(permission);
        PermissionInfo info = PermissionUtils.getPermissionInfo(name);
        Activity top = PcActivityManager.getTopActivity();
        // Only a denied permission that is not yet askable is reconsidered; without a top activity
        // the rationale check is skipped and ask keeps its value.
        if (!info.isGranted() && !info.isAsk() && top != null
                && PermissionUtils.shouldShowRequestPermissionRationale(top, name)) {
            info.setAsk(true);
        }
        MainThreadUtil.post(() -> callback.result(info));
    }
}
