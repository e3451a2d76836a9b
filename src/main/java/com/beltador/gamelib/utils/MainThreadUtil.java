/*
 * One handler on the main looper, made when the class loads, backs every post, delayed post and
 * removal. Work handed in from any thread therefore runs on the main thread.
 */
package com.beltador.gamelib.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread through one shared handler.
 */
public final class MainThreadUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private MainThreadUtil() {
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }

    public static void remove(Runnable runnable) {
        // Removes every pending post of this same Runnable instance, delayed or not. A newly
        // created lambda does not match.
        MAIN_HANDLER.removeCallbacks(runnable);
    }
}
