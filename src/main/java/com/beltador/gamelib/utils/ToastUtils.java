/*
 * Shows short toasts from any thread by running the display on the main thread, either directly or
 * through MainThreadUtil's handler.
 */
package com.beltador.gamelib.utils;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void dzCenterToast(Context context, String msg) {
        show(context, msg, true);
    }

    public static void bottomToastOnUiThread(Context context, String msg) {
        show(context, msg, false);
    }

    private static void show(Context context, String msg, boolean center) {
        // The toast is created and shown inside the runnable, so both steps run on the main
        // thread.
        Runnable runnable = () -> {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            if (center) {
                toast.setGravity(Gravity.CENTER, 0, 0);
            }
            toast.show();
        };
        // When the caller is already on the main thread, the toast shows at once instead of
        // waiting behind queued work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MainThreadUtil.post(runnable);
        }
    }
}
