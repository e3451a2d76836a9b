/*
 * Static helpers about the running app: whether this process has foreground importance, and the
 * application info of PCSDK's application.
 */
package com.beltador.gamelib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.beltador.gamelib.PCSDK;

import java.util.List;

public final class AppUtil {

    private AppUtil() {
    }

    /**
     * True while this process is in the foreground (an activity of it is visible to the player).
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // A missing activity service or process list counts as background.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == Process.myPid()) {
                // Only this process's entry, found by pid, decides. Any importance other than
                // IMPORTANCE_FOREGROUND, such as visible, returns false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // If this process is not in the list, it counts as background.
        return false;
    }

    public static ApplicationInfo getAppInfo() {
        return PCSDK.getInstance().getApplication().getApplicationInfo();
    }
}
