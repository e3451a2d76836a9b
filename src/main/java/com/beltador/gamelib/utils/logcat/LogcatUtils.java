/*
 * Dumps the current logcat buffer once, on PCSDK's executor, into a fixed file in the app's files
 * dir, replacing the previous dump.
 */
package com.beltador.gamelib.utils.logcat;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;

import java.io.File;
import java.io.IOException;

/**
 * Saves the app's logcat (what the log buffer holds at start-up, including an earlier run's lines
 * still in it) to logcat.log in the app's files dir.
 */
public class LogcatUtils {

    private static final String FILE_NAME = "logcat.log";

    /**
     * Runs {@code logcat -d} on a background thread, its output replacing the file. Where there is no
     * logcat (off a device) that is logged instead.
     */
    public static void writeLocalLog(Application app) {
        // The path is resolved on the caller's thread; only starting the process and waiting for
        // it are queued.
        File file = new File(app.getFilesDir(), FILE_NAME);
        PCSDK.execute(() -> {
            try {
                // With -d, logcat prints the buffer and exits, so waitFor returns; stderr is
                // merged into the same file, so logcat's own errors end up there too.
                Process process = new ProcessBuilder("logcat", "-d", "-v", "time")
                        .redirectErrorStream(true).redirectOutput(file).start();
                process.waitFor();
            } catch (IOException e) {
                PGLog.d("logcat not saved: " + e.getMessage());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared, so the executor thread still
                // sees the interrupt.
                Thread.currentThread().interrupt();
            }
        });
    }
}
