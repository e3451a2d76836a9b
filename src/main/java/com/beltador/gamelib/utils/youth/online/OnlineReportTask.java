/*
 * Measures online time, with clock state that is static, guarded by LOCK and shared by all task
 * instances. Each run either starts the clock and calls doFetch, or measures the time since the
 * last start, restarts or clears the clock, and hands the elapsed milliseconds to doReport.
 * doReport converts them to seconds and calls onReportSuccess, and a false result goes to doRetry.
 * Subclasses supply onReportSuccess and may override doFetch, doRetry and log, which do nothing
 * here.
 */
package com.beltador.gamelib.utils.youth.online;

import android.os.SystemClock;

public abstract class OnlineReportTask implements Runnable {

    public static final long TIMING_START = 0L;
    /**
     * Elapsed-realtime start of the current interval, or TIMING_START when no interval is open.
     */
    public static long mStartAt = TIMING_START;
    /**
     * Sub-second remainder carried between reports, kept below 1000 after each doReport.
     */
    public static long mTotalMillis = TIMING_START;
    public static final Object LOCK = new Object();

    public boolean stopTiming;

    public OnlineReportTask(boolean stopTiming) {
        this.stopTiming = stopTiming;
    }

    public void doFetch() {
    }

    public void doReport(long onlineMS) {
        long online = onlineMS / 1000L;
        final long millis = onlineMS - online * 1000L;
        log("online %ds %03dms", online, millis);
        synchronized (LOCK) {
            // 累积不足一秒的毫秒数，满一秒后计入本次上报
            mTotalMillis += millis;
            // Example: 2500 ms reports 2 s and carries 500. A later 1700 ms gives 1 s with 700
            // left over; the carry reaches 1200, so 2 s are reported and 200 remain.
            long seconds = mTotalMillis / 1000L;
            if (seconds > 0) {
                mTotalMillis -= seconds * 1000L;
                log("online 毫秒积累+%ds", seconds);
                online += seconds;
            }
        }
        if (!onReportSuccess(online)) {
            doRetry(online);
        }
    }

    public void doRetry(long onlineSeconds) {
    }

    @Override
    public final void run() {
        boolean fetch = false;
        boolean report = false;
        long onlineMS = 0;
        // A stop task with no open interval does nothing. A stop task with an open interval
        // reports it and clears the clock. A periodic task reports and starts the next interval at
        // the same instant, so no time is lost between ticks.
        synchronized (LOCK) {
            if (mStartAt == TIMING_START) {
                if (!stopTiming) {
                    report = false;
                    fetch = true;
                    mStartAt = SystemClock.elapsedRealtime();
                }
            } else {
                fetch = false;
                report = true;
                final long stopAt = SystemClock.elapsedRealtime();
                onlineMS = stopAt - mStartAt;
                if (stopTiming) {
                    mStartAt = TIMING_START;
                } else {
                    mStartAt = stopAt;
                }
            }
        }
        // These calls run outside the lock, so a slow report does not block other tasks that read
        // or update the clock.
        if (fetch) {
            doFetch();
        } else if (report) {
            doReport(onlineMS);
        }
    }

    public void log(String format, Object... args) {
    }

    public abstract boolean onReportSuccess(long onlineSeconds);

}
