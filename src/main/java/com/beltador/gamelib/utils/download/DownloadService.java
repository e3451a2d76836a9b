/*
 * Runs the download notification as a foreground service and exposes static entry points that the
 * game calls with a callback id and a JSON string. Each state change is sent as an intent carrying
 * a STATE action to onStartCommand, which re-enters the foreground and then updates or stops.
 * Progress reaches the service either pushed through notifyTest and notifyProgress or pulled by
 * polling a registered IDownload on the main thread; the poll forwards it only while the app is in
 * the background. isCalled must be set by one of those entry points first, or the service stops
 * itself on creation and on every command. Returning to the foreground stops the service through a
 * listener, and progress 100 finishes it with a completed notification.
 */
package com.beltador.gamelib.utils.download;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.MainThreadUtil;
import com.beltador.gamelib.utils.ParseTypeUtils;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.Results;

/**
 * 下载的前台通知服务
 */
public class DownloadService extends Service {

    public static final String STATE = "STATE";
    public static final String TAG = DownloadService.class.getSimpleName();
    public static final String  NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String  NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
    public static final String  NOTIFICATION_PROGRESS = "NOTIFICATION_PROGRESS";
    /**
     * Delay between polls of iDownloadCallback, passed to MainThreadUtil.postDelayed.
     */
    public static final int DOWNLOAD_CALLBACK_INTERVAL = 1000;
    public static volatile PcActivityManager.OnForeBackground foreBackgroundListener;
    /**
     * Built lazily by notifyProgress on the calling thread's looper and cleared with the listener;
     * while it is null the foreground listener does nothing.
     */
    public static Handler handler;
    public static IDownload iDownloadCallback;
    /**
     * Gate that keeps the service from running unless the game opted in; this class only ever sets
     * it to true.
     */
    public static volatile boolean isCalled = false;
    /**
     * Each tick forwards progress only when the app is in the background and reschedules itself
     * while progress is below 100, so a reported 100 ends the loop, and a null callback ends it at
     * the next tick.
     */
    public static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            PGLog.d(TAG + "  callback from game");
            if (iDownloadCallback != null) {
                int progress = iDownloadCallback.getProgress();
                PGLog.d(TAG + "  progress from game: " + progress);
                notifyProgressWhenBackground(progress);
                if (progress < 100) {
                    MainThreadUtil.postDelayed(runnable, DOWNLOAD_CALLBACK_INTERVAL);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PGLog.d(TAG + " onCreate startForeground");
        DownloadNotificationUtils.createNotificationChannel(this);
        // startForeground comes first because a service started with startForegroundService must
        // enter the foreground promptly, even when it is about to stop.
        startForeground(DownloadNotificationUtils.getNotificationId(), DownloadNotificationUtils.createProgressNotification(this));
        // 如果没有被游戏主动调用，就停止service
        if (!isCalled) {
            PGLog.d(TAG + " onCreate stopSelf");
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                stopForeground(true);
            }
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            //被系统回收
            return START_NOT_STICKY;
        }
        int state = intent.getIntExtra(STATE, 0);
        PGLog.d(TAG + " state=" + state);
        // Same as in onCreate: enter the foreground first so the start request is honoured, then
        // stop, so an intent that arrives before isCalled is set never shows progress.
        if (!isCalled) {
            startForeground(DownloadNotificationUtils.getNotificationId(), DownloadNotificationUtils.createProgressNotification(this));
            PGLog.d(TAG + " onStartCommand stopSelf");
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                stopForeground(true);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // STATE defaults to 0, which matches no action, so such an intent only returns
        // START_NOT_STICKY and leaves the service as it was.
        if (state == Action.START) {
            startForeground(DownloadNotificationUtils.getNotificationId(), DownloadNotificationUtils.createProgressNotification(this));
            PGLog.d(TAG + " start");
        } else if (state == Action.UPDATE_PROGRESS) {
            // Negative values become 0; values above 100 pass through unchanged.
            int progress = intent.getIntExtra(NOTIFICATION_PROGRESS, 0);
            if (progress < 0) {
                progress = 0;
            }
            Notification notification = DownloadNotificationUtils.createProgressNotification(this, progress);
            startForeground(DownloadNotificationUtils.getNotificationId(), notification);
            // Posts a second time under the same id, replacing the foreground notification with
            // the same content.
            DownloadNotificationUtils.notifyProgress(this, progress);
            PGLog.d(TAG + " show notification, progress: " + progress);
        } else if (state == Action.FINISH) {
            // stopForeground(true) removes the notification under the shared id, so
            // notifyCompleted must run after it; posting first would get the completed notice
            // removed too.
            startForeground(DownloadNotificationUtils.getNotificationId(), DownloadNotificationUtils.createProgressNotification(this, 100));
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                stopForeground(true);
            }
            stopSelf();
            DownloadNotificationUtils.notifyCompleted(this);
            PGLog.d(TAG + " show notification completely");
        } else if (state == Action.STOP) {
            startForeground(DownloadNotificationUtils.getNotificationId(), DownloadNotificationUtils.createProgressNotification(this));
            if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                stopForeground(true);
            }
            stopSelf();
            PGLog.d(TAG + " stop");
        }
        return START_NOT_STICKY;
    }

    /**
     * On O and later a refused startForegroundService is only logged; the older startService call
     * is not wrapped.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(STATE, Action.START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                PGLog.e(TAG + " cannot start download service", e);
            }
        } else {
            context.startService(intent);
        }
    }

    public static void updateProgress(Context context, int progress) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(NOTIFICATION_PROGRESS, progress);
        intent.putExtra(STATE, Action.UPDATE_PROGRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                PGLog.e(TAG + " download service update progress failed", e);
            }
        } else {
            context.startService(intent);
        }
    }

    public static void showFinish(Context context) {
        PGLog.d(" show finish");
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(STATE, Action.FINISH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                PGLog.e(TAG + " showFinish failed", e);
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stopping also goes through a start request, so the service may be created just to run STOP,
     * where it enters and leaves the foreground at once.
     */
    public static void stopService(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(STATE, Action.STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                PGLog.e(TAG + " stop failed", e);
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sets isCalled before pushing the parsed progress so the service accepts the intents that
     * follow; the success reply does not wait for the service.
     */
    public static void notifyTest(String callbackId, String jsonStr) {
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        int progress = ParseTypeUtils.getInt(jsonObject, "progress");
        isCalled = true;
        notifyProgress(progress);
        PCSDK.getInstance().sendCB2Unity(callbackId, Results.success());
    }

    /**
     * 设置下载中和下载完成通知的标题与内容
     * @param callbackId               Unity端传来的回调ID
     * @param infoJson                 json格式字符串，内容标题文本
     */

    public static void notify(String callbackId, String infoJson){
        // "title" and "body" set the completed texts and the other two keys the downloading texts;
        // an empty value falls back to the resource text.
        JSONObject jsonObject = JSON.parseObject(infoJson);
        String completedTitle = ParseTypeUtils.getString(jsonObject, "title", true);
        String completedBody = ParseTypeUtils.getString(jsonObject, "body", true);
        String downloadingTitle = ParseTypeUtils.getString(jsonObject, "downloadingTitle", true);
        String downloadingBody = ParseTypeUtils.getString(jsonObject, "downloadingBody", true);
        DownloadNotificationUtils.init(downloadingTitle, downloadingBody, completedTitle, completedBody);
        PCSDK.getInstance().sendCB2Unity(callbackId, Results.success());
    }

    /**
     * 0 to 99 sends UPDATE_PROGRESS and makes sure the foreground listener exists; exactly 100
     * sends FINISH and drops the listener and handler; negatives and values above 100 are ignored.
     */
    public static void notifyProgress(int progress) {
        if (handler == null) {
            // Looper.myLooper returns the calling thread's looper, so the stop that the listener
            // posts runs on that thread.
            handler = new Handler(Looper.myLooper());
        }
        if (progress >= 0 && progress < 100) {
            updateProgress(PCSDK.getInstance().getApplication(), progress);
            initForeBackgroundListener();
        } else if (progress == 100) {
            showFinish(PCSDK.getInstance().getApplication());
            clearForeBackgroundListener();
        }
    }

    /**
     * Values carried in the STATE extra; 0 is left free as the getIntExtra default.
     */
    public static final class Action {
        public static final int START = 1;
        public static final int UPDATE_PROGRESS = 2;
        public static final int FINISH = 3;
        public static final int STOP = 4;
    }

    /**
     * 停止下载的前台通知服务
     * @param callbackId         Unity端传来的回调ID
     * @param startOrClearJson         json格式字符串，未使用
     */
    public static void clearNotification(String callbackId, String startOrClearJson){
        // Stops through the STOP intent only; the listener and any polling stay in place.
        stopService(PCSDK.getInstance().getApplication());
        PCSDK.getInstance().sendCB2Unity(callbackId, Results.success());
    }

    /**
     * 游戏注册回调接口
     * @param downloadCallback  游戏实现的下载进度接口
     */
    public static void registerDownloadCallback(IDownload downloadCallback) {
        PGLog.d(TAG + " registerDownloadCallback");
        isCalled = true;
        iDownloadCallback = downloadCallback;
        if (iDownloadCallback != null) {
            // Any pending poll is removed before a new one is scheduled, so registering again
            // restarts the interval.
            MainThreadUtil.remove(runnable);
            MainThreadUtil.postDelayed(runnable, DOWNLOAD_CALLBACK_INTERVAL);
        }
    }

    /**
     * 游戏取消注册
     */
    public static void unregisterDownloadCallback() {
        PGLog.d(TAG + " unregisterDownloadCallback");
        // A poll already running after this sees the null callback and does not reschedule.
        MainThreadUtil.remove(runnable);
        iDownloadCallback = null;
    }

    public static void notifyProgressWhenBackground(int progress) {
        if (PcActivityManager.isInBackground()) {
            notifyProgress(progress);
        }
    }

    /**
     * Registered at most once. When the app comes back to the foreground (onForeBackground(false)),
     * the listener posts a service stop through the handler, and it does nothing once the handler
     * is cleared.
     */
    public static void initForeBackgroundListener() {
        if (foreBackgroundListener == null) {
            foreBackgroundListener = new PcActivityManager.OnForeBackground() {
                @Override
                public void onForeBackground(boolean background) {
                    // Only a return to the foreground acts, and the stop is posted through handler
                    // rather than run inside the callback.
                    if (!background && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopService(PCSDK.getInstance().getApplication());
                            }
                        });
                    }
                }
            };
            PcActivityManager.register(foreBackgroundListener);
        }
    }

    public static void clearForeBackgroundListener() {
        if (foreBackgroundListener != null) {
            PcActivityManager.remove(foreBackgroundListener);
            // Both references are nulled so the next progress below 100 builds a fresh handler and
            // registers a new listener.
            foreBackgroundListener = null;
            handler = null;
        }
    }
}
