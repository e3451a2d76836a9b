/*
 * Turns a permission request into a system dialog, and the dialog's answer into a callback.
 * requestPermission resolves the name and answers at once when the permission is granted or cannot
 * be asked. Otherwise it stores the callback under a fresh request code in PENDING, installs
 * RESULTS as a lifecycle listener once, shows the rationale and asks. RESULTS later takes the
 * callback back out by that code.
 */
package com.beltador.gamelib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.ActivityLifecycleListener;
import com.beltador.gamelib.callback.CommonActivityLifecycleListener;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.PermissionUtils;
import com.beltador.gamelib.utils.rationale.Rationale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for one runtime permission on the top activity, showing its rationale (if the app's
 * rationale asset has one) while the system dialog is up. The answer comes from the activity's
 * onRequestPermissionsResult, which reaches the SDK's lifecycle listeners.
 */
public class PermissionProcessor {

    /**
     * requestPermission and RESULTS may run on different threads, hence the concurrent map; its
     * keys are request codes.
     */
    static final Map<Integer, IPermissionGrantCallback> PENDING = new ConcurrentHashMap<>();
    static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * The permission that stands for the given one on this API level. READ_MEDIA_IMAGES exists
     * from API 33; below it the album is reached through the storage permissions (writing the
     * DCIM folder directly below API 29, reading through the media store from 29).
     */
    static String resolve(String permission) {
        // Example: READ_MEDIA_IMAGES gives WRITE_EXTERNAL_STORAGE on API 28 and
        // READ_EXTERNAL_STORAGE on API 30; from API 33 it goes to transformPermission like any
        // other name.
        if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        return PermissionUtils.transformPermission(permission);
    }

    public static void requestPermission(String permission, IPermissionGrantCallback callback) {
        String name = resolve(permission);
        // Checked before the activity is looked up, so an already granted permission is answered
        // even when no activity is showing.
        if (!TextUtils.isEmpty(name) && PermissionUtils.checkPermisson(PCSDK.getInstance().getApplication(), name)) {
            callback.result(PackageManager.PERMISSION_GRANTED);
            return;
        }
        Activity activity = PcActivityManager.getTopActivity();
        if (TextUtils.isEmpty(name) || activity == null || activity.isFinishing()) {
            PGLog.d("permission " + permission + " cannot be asked, activity: " + activity);
            callback.result(PackageManager.PERMISSION_DENIED);
            return;
        }
        // The listener must be in place before the request goes out; otherwise the result would
        // reach no listener.
        listen();
        // The low ten bits of the counter keep codes within 1024 of the base: a counter of 1025
        // gives base + 1.
        int requestCode = PermissionUtils.PERMISSION_REQUEST_CODE + (SEQ.getAndIncrement() & 0x3FF);
        PENDING.put(requestCode, callback);
        // The rationale is looked up by the name the caller gave, not by the resolved name.
        String rationale = Rationale.getRationale(permission);
        if (rationale != null) {
            Rationale.show(rationale);
        }
        PermissionUtils.requestPermission(activity, requestCode, name);
    }

    static synchronized void listen() {
        PCSDK sdk = PCSDK.getInstance();
        // Synchronized so that two first requests cannot both see the listener missing and add it
        // twice.
        if (!sdk.getActivityLifeCycleListener().contains(RESULTS)) {
            sdk.addActivityLifeCycleListener(RESULTS);
        }
    }

    /**
     * Answers the pending request that the result's request code belongs to.
     */
    static final ActivityLifecycleListener RESULTS = new CommonActivityLifecycleListener() {
        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            // remove rather than get, so a callback answers at most once; results whose codes are
            // not in PENDING are ignored and leave the rationale alone.
            IPermissionGrantCallback callback = PENDING.remove(requestCode);
            if (callback == null) return;
            Rationale.dismiss();
            // A cancelled request delivers empty arrays: it counts as denied.
            callback.result(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
        }
    };
}
