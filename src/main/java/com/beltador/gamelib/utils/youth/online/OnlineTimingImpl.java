/*
 * Tracks online play time and reports it in whole seconds while the user is logged in, in the
 * foreground, in game and timing. Lifecycle callbacks funnel into onStartReportDuration, which
 * runs a Reportable at a fixed rate on a single-thread timer, and onStopReportDuration, which
 * queues a stopping Reportable on a one-thread executor and shuts the timers. Both paths share
 * OnlineReportTask's static clock, wait for the duration-report Flowable and pass the result as
 * JSON to sendCB2Unity. instance() creates the object lazily, and RetryTask offers bounded
 * resubmission of a single report.
 */
package com.beltador.gamelib.utils.youth.online;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.exception.SdkException;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.Results;
import com.beltador.gamelib.utils.ThreadPoolUtil;

import io.reactivex.Flowable;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OnlineTimingImpl implements IOnlineTiming {

    /**
     * The real implementation object. In debug mode instance is a proxy, and this field lets the
     * proxy handler and RetryTask reach the underlying object.
     */
    public static OnlineTimingImpl thiz;

    public static IOnlineTiming instance;

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance.
     */
    public static synchronized IOnlineTiming instance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public static void init() {
        instance = new OnlineTimingImpl();
        // Captured before wrapping, so the proxy handler invokes methods on the real object rather
        // than on the proxy itself.
        thiz = (OnlineTimingImpl) instance;
        if (PCSDK.getInstance().isDebugMode()) {
            // In debug mode every IOnlineTiming call goes through a proxy that logs the method
            // name before delegating.
            instance = (IOnlineTiming) Proxy.newProxyInstance(IOnlineTiming.class.getClassLoader(),
                    new Class[]{IOnlineTiming.class}, (proxy, method, args) -> {
                        log(method.getName());
                        return method.invoke(thiz, args);
                    });
        }

        // Goes through instance, so foreground and background changes driven by activities are
        // also logged by the debug proxy.
        PcActivityManager.register(background -> {
            if (background) {
                instance.onBackground();
            } else {
                instance.onForeground();
            }
        });
        long reportPeriod = 0;
        ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
        if (serverConfig != null) {
            // The server value is in seconds, and negatives are clamped to 0. For example, 120
            // becomes 120000 ms and -5 becomes 0.
            final long second = Math.max(0, serverConfig.getAntiAddictionReportPeriod());
            reportPeriod = TimeUnit.SECONDS.toMillis(second);
        }
        // A missing config or a zero period keeps the current static period, 300000 ms by default,
        // so setReportPeriod never throws from here.
        setReportPeriod(reportPeriod <= 0 ? OnlineTimingImpl.reportPeriod : reportPeriod);
    }

    public static void log(String format, Object... args) {
        // Each message gets a dotted prefix and the current thread as a suffix, which shows
        // whether it ran on the normal, limited or executor thread.
        PGLog.d("..........".concat(String.format(format, args).concat("\t\t("+Thread.currentThread()+")")));
    }

    public static final long DEFAULT_REPORT_PERIOD = TimeUnit.SECONDS.toMillis(300);
    public static final long DEFAULT_LIMITED_REPORT_PERIOD = TimeUnit.SECONDS.toMillis(60);
    public static final long DEFAULT_WILL_LIMITED_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Volatile because setReportPeriod may write it from any thread while timer creation reads it.
     * A change does not affect a timer that is already running.
     */
    public static volatile long reportPeriod = DEFAULT_REPORT_PERIOD;

    /**
     * 上报周期，单位毫秒
     */
    public static void setReportPeriod(long reportPeriod) {
        // Rejects zero and negative periods, since scheduleAtFixedRate requires a positive period.
        if (reportPeriod <= 0) {
            throw new SdkException("在线时长上报周期 %d <= 0:", reportPeriod);
        }
        OnlineTimingImpl.reportPeriod = reportPeriod;
    }

    /**
     * Written by the game-entry and timing callbacks and read by canReport on timer and executor
     * threads, hence volatile.
     */
    public volatile boolean isEnterGame;
    public volatile boolean isStartTiming;
    public ScheduledExecutorService reportTimer;
    public ScheduledExecutorService limitedTimer;
    /**
     * At most one thread with an unbounded queue, so stop reports run one after another in
     * submission order. The idle thread exits after 10 minutes.
     */
    public final ExecutorService executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.MINUTES, new LinkedBlockingQueue<>());
    /**
     * Pending retry tasks. The list is cleared on each game entry, and a RetryTask removes itself
     * when its report succeeds.
     */
    public final List<RetryTask> tasks = Collections.synchronizedList(new ArrayList<>());

    /**
     * All five conditions must hold. The first failing check is logged to explain why no timer
     * starts or why the limited timer is stopped.
     */
    private boolean canReport() {
        if (ServerConfig.isAntiAddictionClosed()) {
            log("ServerConfig.ps_anti_addiction_open != 1");
            return false;
        }
        boolean isLogin = PCUser.getInstance().getAuth() != null;
        boolean foreground = PcActivityManager.isInForeground();
        if (foreground && isLogin) {
            if (isEnterGame) {
                if (isStartTiming) {
                    return true;
                } else {
                    log("isStartTiming=false");
                }
            } else {
                log("isEnterGame=false");
            }
        } else {
            log("foreground:%s, login:%s", foreground, isLogin);
        }
        return false;
    }

    @Override
    public void onBackground() {
        onStopReportDuration();
    }

    @Override
    public void onEnterGame() {
        // The flags are set before starting so canReport can pass, and retry tasks from an earlier
        // session are dropped.
        isEnterGame = true;
        isStartTiming = true;
        tasks.clear();
        onStartReportDuration();
    }

    @Override
    public void onExitGame() {
        // Stops first, so the closing report is queued while the session is still marked as in
        // game. The flags are cleared afterwards, and the queued report may see them cleared by
        // the time it runs.
        onStopReportDuration();
        isEnterGame = false;
        isStartTiming = false;
    }

    @Override
    public void onForeground() {
        onStartReportDuration();
    }

    @Override
    public void onLogin() {
        onStartReportDuration();
    }

    @Override
    public void onLogout() {
        onStopReportDuration();
    }

    public void onStartReportDuration() {
        if (canReport()) {
            // The first tick runs at once with no open interval, so it only starts the clock and,
            // through this doFetch, sends a zero-second report. Later ticks report the time since
            // the previous tick.
            startReportTimer(new Reportable(false) {
                @Override
                public void doFetch() {
                    doReport(0);
                }
            });
        }
    }

    @Override
    public void onStartTiming() {
        isStartTiming = true;
        onStartReportDuration();
    }

    public void onStopReportDuration() {
        // The stopping Reportable reports the open interval and clears the clock; with no open
        // interval it sends nothing, so repeated stops send no extra report. Shutting the timer
        // afterwards cancels later periodic runs but lets a tick already running finish.
        executor.execute(new Reportable(true));
        stopReportTimer();
        stopLimitedTimer();
    }

    @Override
    public void onStopTiming() {
        onStopReportDuration();
        isStartTiming = false;
    }

    /**
     * Does nothing while a live report timer exists, so overlapping start events neither duplicate
     * the timer nor reset the clock. A new timer reads reportPeriod once; for example, 300000 ms
     * is logged as 300s.
     */
    private synchronized void startReportTimer(Runnable task) {
        stopLimitedTimer();
        if (reportTimer == null || reportTimer.isShutdown()) {
            reportTimer = new ScheduledThreadPoolExecutor(1, new ThreadPoolUtil.SimpleThreadFactory("normal"));
            reportTimer.scheduleAtFixedRate(task, 0, reportPeriod, TimeUnit.MILLISECONDS);
            log("report period: %ds", TimeUnit.MILLISECONDS.toSeconds(reportPeriod));
        }
    }

    private synchronized void stopReportTimer() {
        // Nulling the field lets the next start create a fresh executor, since a shut-down
        // executor cannot accept tasks.
        if (reportTimer != null && !reportTimer.isShutdown()) {
            reportTimer.shutdown();
            reportTimer = null;
        }
    }

    /**
     * Shuts down both existing timers and returns a fresh single-thread limited timer. Because
     * startReportTimer also stops the limited timer, at most one of the two kinds is live at a
     * time.
     */
    private synchronized ScheduledExecutorService getLimitedTimer() {
        stopReportTimer();
        stopLimitedTimer();
        limitedTimer = new ScheduledThreadPoolExecutor(1, new ThreadPoolUtil.SimpleThreadFactory("limited"));
        return limitedTimer;
    }

    private synchronized void stopLimitedTimer() {
        if (limitedTimer != null) {
            if (!limitedTimer.isShutdown()) {
                limitedTimer.shutdown();
            }
            limitedTimer = null;
        }
    }

    /**
     * Default report task whose result decides success for OnlineReportTask. A failure goes to
     * doRetry, which this class does not override.
     */
    public class Reportable extends OnlineReportTask {

        public Reportable(boolean stopTiming) {
            super(stopTiming);
        }

        @Override
        public boolean onReportSuccess(long onlineSeconds) {
            // Blocks the timer or executor thread until the first emission. While it waits, a
            // fixed-rate timer delays its next tick rather than running ticks in parallel.
            YouthResult result = call(onlineSeconds);
            checkLimitedOrWill(result);
            // The result is serialized with fastjson and sent whether the report succeeded or
            // failed.
            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/antiaddiction", JSON.toJSONString(result));
            return Results.isSuccess(result);
        }

        /**
         * When reporting is no longer allowed, such as after going to the background or logging
         * out, the limited timer is shut down.
         */
        public void checkLimitedOrWill(YouthResult result) {
            if (canReport()) {
                Results.isError(result);
            } else {
                stopLimitedTimer();
            }
        }

        @Override
        public void log(String format, Object... args) {
            OnlineTimingImpl.log(format, args);
        }
    }

    public static YouthResult call(long onlineSeconds) {
        return call(PCUser.getInstance().createDurationReport(onlineSeconds));
    }

    /**
     * Any Throwable, including a Flowable that completes without emitting, is converted by
     * Results.error into a new YouthResult. Callers therefore always receive a result object
     * instead of an exception.
     */
    public static YouthResult call(Flowable<? extends YouthResult> flowable) {
        try {
            return flowable.blockingFirst();
        } catch (Throwable e) {
            return Results.error(new YouthResult(), e);
        }
    }

    /**
     * Same as Reportable, except that the loginban marking happens before the limit check and the
     * sendCB2Unity call, so the sent JSON carries the flag.
     */
    public class WillLimitedReportable extends Reportable {

        public WillLimitedReportable(boolean stopTiming) {
            super(stopTiming);
        }

        @Override
        public boolean onReportSuccess(long onlineSeconds) {
            YouthResult result = call(onlineSeconds);
            if (Results.hasSameCode(result, -13)) {
                // 返回码 -13 时标记 loginban=1
                result.setLoginban(1);
            }
            checkLimitedOrWill(result);
            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/antiaddiction", JSON.toJSONString(result));
            return Results.isSuccess(result);
        }
    }

    /**
     * One duration report that can be resubmitted to the executor given to submitToRetry. The
     * Flowable is built once in the constructor and reused on every attempt.
     */
    public static class RetryTask implements Callable<YouthResult> {

        public final Flowable<YouthResult> flowable;
        public final long online;
        /**
         * retry is incremented before the comparison, so failures after attempts 1 and 2 resubmit
         * and the third failure stops, giving at most three attempts.
         */
        public final int RETRY_MAX = 3;
        public volatile ExecutorService retryExecutor;
        public int retry;

        public RetryTask(long onlineSeconds) {
            online = onlineSeconds;
            flowable = PCUser.getInstance().createDurationReport(onlineSeconds);
        }

        /**
         * Use this rather than submitting the task directly, because call only retries when
         * retryExecutor is set.
         */
        public Future<YouthResult> submitToRetry(ExecutorService retryExecutor) {
            this.retryExecutor = retryExecutor;
            return retryExecutor.submit(this);
        }

        @Override
        public String toString() {
            return String.format(Locale.CHINA, "online=%d, retry=%d", online, retry);
        }

        @Override
        public YouthResult call() {
            log("submit task: online=%d, retry=%d", online, retry);
            YouthResult result = OnlineTimingImpl.call(flowable);
            // Success removes this task through thiz, so init must have run first. On failure the
            // failed result is returned while the next attempt is scheduled.
            if (Results.isSuccess(result)) {
                thiz.tasks.remove(this);
            } else if (retryExecutor != null && ++retry < RETRY_MAX) {
                retryExecutor.submit(this);
            }
            return result;
        }
    }

}
