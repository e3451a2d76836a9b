/*
 * Static entry points for online-time tracking. Each lifecycle method forwards to the lazily
 * created OnlineTimingImpl instance, which is a logging proxy in debug mode. setReportPeriod
 * changes the shared period directly without creating the instance.
 */
package com.beltador.gamelib.utils.youth.online;

public class OnlineTiming {

    public static IOnlineTiming getInstance() {
        return OnlineTimingImpl.instance();
    }

    public static void onBackground() {
        getInstance().onBackground();
    }

    public static void onEnterGame() {
        getInstance().onEnterGame();
    }

    public static void onExitGame() {
        getInstance().onExitGame();
    }

    public static void onForeground() {
        getInstance().onForeground();
    }

    public static void onLogin() {
        getInstance().onLogin();
    }

    public static void onLogout() {
        getInstance().onLogout();
    }

    public static void onStartTiming() {
        getInstance().onStartTiming();
    }

    public static void onStopTiming() {
        getInstance().onStopTiming();
    }

    /**
     * Affects only report timers started after this call.
     */
    public static void setReportPeriod(long reportPeriod) {
        OnlineTimingImpl.setReportPeriod(reportPeriod);
    }
    
}
