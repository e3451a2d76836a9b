/*
 * Keeps per-account end times in a static map and drives them with one repeating tick posted on a
 * main-thread Handler. start sets a key's end to now plus 60 s and ticks at once. Each tick drops
 * entries whose end has passed, reports the remaining time to the single listener for its tracked
 * key, and posts itself again one second later while any started entry still runs. addCounter only
 * reserves a key with end 0, which tick skips.
 */
package com.beltador.pcsdktp.paperlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The 60 s wait before a code can be sent again, one per account (phone or e-mail). One listener
 * at a time follows one account: on the main thread about every second with the milliseconds
 * left, and a last time with 0 when its wait is over.
 */
public class CountDownHelper {

    public interface onCountGap {
        void onCount(long millisLeft);
    }

    private static final long DURATION = 60_000;
    /** account -> end (elapsedRealtime), 0 while added but not started. */
    private static final Map<String, Long> COUNTERS = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable TICK = CountDownHelper::tick;
    private static String sKey;
    private static onCountGap sListener;

    public static void addListener(String key, onCountGap listener) {
        sKey = key;
        sListener = listener;
    }

    public static void removeListener() {
        sKey = null;
        sListener = null;
    }

    public static void addCounter(String key) {
        COUNTERS.put(key, 0L);
    }

    public static void start(String key) {
        COUNTERS.put(key, SystemClock.elapsedRealtime() + DURATION);
        // Removing pending ticks before ticking keeps a single chain alive; without it, each start
        // would add another once-a-second loop.
        HANDLER.removeCallbacks(TICK);
        tick();
    }

    /** True while key's wait runs. */
    public static boolean contains(String key) {
        // Also true for a key that was only added with end 0, not only for a running one.
        return key != null && COUNTERS.containsKey(key);
    }

    /** Drops every wait and the listener. */
    public static void cancel() {
        HANDLER.removeCallbacks(TICK);
        COUNTERS.clear();
        removeListener();
    }

    private static void tick() {
        long now = SystemClock.elapsedRealtime();
        boolean running = false;
        for (Iterator<Map.Entry<String, Long>> it = COUNTERS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            long end = entry.getValue();
            // An unstarted key neither runs nor is reported, and it stays in the map.
            if (end == 0) {
                continue;
            }
            // E.g. an end 5,000 ms after now gives left 5000; a tick after the end clamps to 0,
            // removes the entry and gives the listener a last 0.
            long left = Math.max(0, end - now);
            if (left == 0) {
                it.remove();
            } else {
                running = true;
            }
            // Only the key set with addListener is reported; removing through the iterator keeps
            // the loop valid.
            if (sListener != null && entry.getKey().equals(sKey)) {
                sListener.onCount(left);
            }
        }
        // With nothing running the chain stops, and only start begins it again.
        if (running) {
            HANDLER.postDelayed(TICK, 1000);
        }
    }
}
