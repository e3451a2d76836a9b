/*
 * Turns each PGLog callback into one text line: a timestamp, a level letter, the tag and the
 * message, followed by the stack trace when a throwable is given. The line is appended in UTF-8 to
 * a fixed file under the context's files dir. The method is synchronized, so concurrent calls
 * neither interleave lines nor share the SimpleDateFormat, which is not thread-safe.
 */
package com.beltador.gamelib.utils.logger;

import android.content.Context;
import android.util.Log;

import com.beltador.eki_library.log.PGLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends every PGLog call, printed or not, as a line (with the stack trace if any) to
 * pcsdk.log in the app's files dir. Calls before PGLog has the application are skipped.
 */
public class FileLogListener implements PGLog.LogListener {

    private static final String FILE_NAME = "pcsdk.log";

    private final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    @Override
    public synchronized void onLog(Context context, int priority, String tag, String msg, Throwable tr) {
        if (context == null) {
            return;
        }
        // Maps the Android priorities 2..7 onto the letters in order; for example, Log.WARN (5)
        // gives index 3, which is 'W'. Any other value is written as '?'.
        char level = priority >= Log.VERBOSE && priority <= Log.ASSERT ? "VDIWEA".charAt(priority - Log.VERBOSE) : '?';
        StringBuilder line = new StringBuilder(time.format(new Date())).append(' ').append(level)
                .append('/').append(tag).append(": ").append(msg == null ? "" : msg).append('\n');
        if (tr != null) {
            line.append(Log.getStackTraceString(tr)).append('\n');
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        // The file is opened in append mode and closed on every call, so each line is written out
        // before the method returns.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line.toString());
        } catch (IOException ignored) {
            // not logged: that would come back here
        }
    }
}
