/*
 * Holds the SDK's process-wide state in one eagerly created singleton and links the game to the
 * rest of the SDK. The application lifecycle drives it. onAttachBaseContext only logs.
 * onApplicationCreate stores the application, registers the init route and starts activity
 * tracking and the config fetch. onTerminate drops what the game supplied. Every answer to the
 * game passes through sendCB2Unity, which wraps it as a url/data object and hands the text to the
 * single OnResultListener. Packaged settings are read fresh on each call through ResUtils, against
 * the stored application.
 */
package com.beltador.gamelib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.callback.ActivityLifecycleListener;
import com.beltador.gamelib.echotracker.ETInitializer;
import com.beltador.gamelib.internal.OnFetchSdkConfigEventListener;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.model.bean.UiConfigEntity;
import com.beltador.gamelib.utils.FetchSdkConfig;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.gamelib.utils.ThreadPoolUtil;
import com.beltador.pcsdktp.BeltadorSDK;
import com.zy.wqmt.TLogRecord;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's hub: the game's application and activity, the sink of every answer to the game, the
 * server config, the identity read from the packaged settings and the activity-lifecycle
 * listeners.
 */
public class PCSDK {

    /**
     * The game's init request. Its handler runs the SDK's init, which ends in
     * {@link #initCallback(int, String)} answering on this URL.
     */
    public static final String INIT_URL = "papersdk://api/init";

    private static final PCSDK INSTANCE = new PCSDK();

    /**
     * A cached pool creates threads on demand and reuses idle ones, with no bound on concurrent
     * tasks.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(new ThreadPoolUtil.SimpleThreadFactory("pcsdk-execute"));

    /**
     * Receives one JSON message per answer: {"url":..,"data":..}.
     */
    public interface OnResultListener {
        void onResult(String message);
    }

    /**
     * Passes every config-fetch event to the listeners added with addOnFetchConfigListener.
     */
    private final OnFetchSdkConfigEventListener fetchConfigListener = new OnFetchSdkConfigEventListener();
    /**
     * Copy-on-write, so lifecycle callbacks can iterate over the listeners while others are being
     * added or cleared.
     */
    private final Collection<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private volatile Application application;
    /**
     * A weak reference, so the SDK does not keep a finished activity alive. It starts out wrapping
     * null, so getActivity returns null rather than throwing.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);
    private volatile OnResultListener listener;
    private volatile ServerConfig serverConfig;
    private volatile boolean initialized;

    public static PCSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Runs blocking work on a background thread.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }

    /**
     * The current activity, so a dialog can show, else the application.
     */
    public Context getContext() {
        Activity current = getActivity();
        // Null when neither an activity nor the application has been set.
        return current != null ? current : application;
    }

    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * Answers the game. A string that holds JSON goes in as that JSON, any other string as a JSON
     * string.
     */
    public void sendCB2Unity(String url, String json) {
        // A null json parses to null, so data stays null. Numeric text becomes a number. Example:
        // "{\"ret\":0}" is sent as {"url":u,"data":{"ret":0}} rather than as a quoted string.
        Object data = json;
        try {
            Object parsed = JSON.parse(json);
            if (parsed != null) {
                data = parsed;
            }
        } catch (JSONException ignored) {
            // not JSON: sent as a string
        }
        send(url, data);
    }

    /**
     * Answers the game with a result object serialized by fastjson.
     */
    public void sendCB2Unity(String url, Object result) {
        // The object is converted to a fastjson tree first, so it nests in the message as an
        // object rather than as a string.
        send(url, JSON.toJSON(result));
    }

    private void send(String url, Object data) {
        // An ordered JSONObject keeps insertion order, so url always precedes data in the text.
        JSONObject message = new JSONObject(true);
        message.put("url", url);
        message.put("data", data);
        String text = message.toJSONString();
        // The listener is read once, because onTerminate may null it concurrently.
        OnResultListener current = listener;
        // Answers are not queued. One produced before setListener, or after onTerminate, is logged
        // and lost.
        if (current == null) {
            PGLog.e("no result listener, dropped: " + text);
            return;
        }
        current.onResult(text);
    }

    /**
     * The SDK's init is done: code 0 marks it initialized (tlog events wait for it, and the ones
     * held back are sent), and the game's init request is answered.
     */
    public void initCallback(int code, String msg) {
        // Any non-zero code sets initialized back to false, so a failed later init undoes an
        // earlier success.
        initialized = code == 0;
        if (initialized) {
            TLogRecord.checkCachedLog();
        }
        JSONObject result = new JSONObject(true);
        result.put("ret", code);
        result.put("msg", msg);
        // Goes through the Object overload of sendCB2Unity, so the game receives
        // {"ret":code,"msg":msg} as an object.
        sendCB2Unity(INIT_URL, result);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the live list itself, not a copy, so callers see and can change the registered
     * listeners.
     */
    public Collection<ActivityLifecycleListener> getActivityLifeCycleListener() {
        return lifecycleListeners;
    }

    public void addActivityLifeCycleListener(ActivityLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /**
     * Null until the server config arrives.
     */
    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public int getAppId() {
        // A missing APP_ID gives 0. A value that is not an integer throws NumberFormatException.
        return Integer.parseInt(setting("APP_ID", "0"));
    }

    public String getAppKey() {
        return setting("APP_KEY", "");
    }

    public String getChannel() {
        return setting("CHANNEL", "");
    }

    public String getSubPlatId() {
        return setting("SUB_PLAT_ID", "0");
    }

    public int getSubPlatId2() {
        // A SUB_PLAT_ID that is not an integer makes this throw NumberFormatException, while
        // getSubPlatId still returns the raw text.
        return Integer.parseInt(getSubPlatId());
    }

    /**
     * The packaged tlog URL, which EchoTracker starts with.
     */
    public String getTlogBaseUrl() {
        return setting("TLOG_URL", "");
    }

    /**
     * The server's send_tlog_url once the config has one, else the packaged tlog URL.
     */
    public String getTlogUrl() {
        ServerConfig config = serverConfig;
        // An empty server value is treated as absent and falls back to the packaged URL.
        if (config != null && !TextUtils.isEmpty(config.getSendTlogUrl())) {
            return config.getSendTlogUrl();
        }
        return getTlogBaseUrl();
    }

    /**
     * The UI config packaged as JSON under the setting UI_CONFIG, or null.
     */
    public UiConfigEntity getUiConfigEntity() {
        String json = setting("UI_CONFIG", "");
        // Parsed on every call with no caching. Malformed JSON throws from fastjson instead of
        // returning null.
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, UiConfigEntity.class);
    }

    /**
     * The settings' DEBUG flag. Reads no preferences: it runs before they are set up.
     */
    public boolean isDebugMode(Context context) {
        // Any value other than "true", in any letter case, counts as off.
        return Boolean.parseBoolean(ResUtils.getConfig(context, "DEBUG", "false"));
    }

    public boolean isDebugMode() {
        return isDebugMode(application);
    }

    public void addOnFetchConfigListener(FetchSdkConfig.OnFetchListener listener) {
        fetchConfigListener.add(listener);
    }

    /**
     * Logs the identity the packaged settings give, once they are loaded.
     */
    public void onAttachBaseContext(Context base) {
        // Reads through base because the application is not stored yet at attach time.
        PGLog.d("PCSDK attached: appId=" + ResUtils.getConfig(base, "APP_ID", "")
                + ", channel=" + ResUtils.getConfig(base, "CHANNEL", "")
                + ", subPlatId=" + ResUtils.getConfig(base, "SUB_PLAT_ID", ""));
    }

    /**
     * Runs after the preferences are set up: starts the activity tracking and the config fetch,
     * whose events go to the listeners added before.
     */
    public void onApplicationCreate(Application application) {
        // Stores the application first, so settings and preferences read from here on resolve
        // against it.
        setApplication(application);
        // The handler ignores both req and answer. The reply comes later from initCallback through
        // the result listener, so a RouterCallback given to PCRouter.router for INIT_URL is never
        // called.
        PCRouter.register(INIT_URL, (req, answer) -> BeltadorSDK.initSDK());
        PcActivityManager.init(application);
        FetchSdkConfig.start(fetchConfigListener);
    }

    /**
     * Drops the game's activity, its answer listener and the lifecycle listeners.
     */
    public void onTerminate() {
        // The application and the server config are kept, so settings stay readable after this.
        activity = new WeakReference<>(null);
        listener = null;
        lifecycleListeners.clear();
    }

    private String setting(String key, String def) {
        // Before setApplication, the context passed to ResUtils is null.
        return ResUtils.getConfig(application, key, def);
    }

    /**
     * PCSDK's own reaction to the config fetch: when it ends and the config (or its absence, the
     * default) enables tracking, EchoTracker starts, once.
     */
    public static class InternalOnFetchClientConfigListener implements FetchSdkConfig.OnFetchListener {

        /**
         * A per-instance flag without synchronization, so the once-only guard holds within a
         * single listener instance.
         */
        private boolean trackerStarted;

        @Override
        public void onEvent(FetchSdkConfig.Status status, Object data) {
            // Every status other than FINISH is ignored. Once the tracker has started, later
            // FINISH events return here.
            if (status != FetchSdkConfig.Status.FINISH || trackerStarted) {
                return;
            }
            ServerConfig config = getInstance().getServerConfig();
            // A null config counts as enabled. Example: a FINISH whose config has tracking off
            // leaves trackerStarted false, so a later FINISH with tracking on still starts the
            // tracker.
            if (config == null || config.isEchoTrackerEnabled()) {
                trackerStarted = true;
                ETInitializer.init();
            }
        }
    }
}
