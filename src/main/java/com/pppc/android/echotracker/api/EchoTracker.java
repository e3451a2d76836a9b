/*
 * Singleton event tracker. Static setup calls and interface setters write its state, and track
 * reads it on any thread, so the fields are volatile. track drops events until init has run, a
 * server URL is set and AdapterManager holds a NetworkAdapter. Each track merges the super
 * properties and the event's own properties into one JSON object, builds a POST form and hands it
 * to the adapter, whose callback only logs the outcome.
 */
package com.pppc.android.echotracker.api;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.pppc.android.echotracker.api.params.TrackParams;
import com.pppc.android.echotracker.config.Config;
import com.pppc.android.echotracker.util.SystemUtils;
import com.pppc.echotracker.adapter.AdapterManager;
import com.pppc.echotracker.adapter.network.Callback;
import com.pppc.echotracker.adapter.network.Method;
import com.pppc.echotracker.adapter.network.Request;
import com.pppc.echotracker.adapter.network.Response;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event tracker: {@link #track} posts one event as a form (appKey, package, event, time,
 * deviceId, oaid, properties as JSON) to the server URL, through the network adapter set in
 * {@link AdapterManager}. Events tracked before {@link #init} or without a URL are dropped.
 */
public class EchoTracker implements IEchoTracker {

    static final String TAG = "EchoTracker";
    /**
     * Created eagerly, so getInstance never returns null.
     */
    static final EchoTracker INSTANCE = new EchoTracker();

    /**
     * Used only for the package name; without preInit the package field is sent empty.
     */
    private volatile Application application;
    /**
     * Written last in init, so a thread that sees it true also sees the app key and URL written
     * before it.
     */
    private volatile boolean initialized;
    private volatile String appKey;
    private volatile String serverUrl;
    private volatile String oaid;
    private volatile String deviceId;
    private volatile DynamicSuperProperties superProperties;

    public static IEchoTracker getInstance() {
        return INSTANCE;
    }

    public static void preInit(Application application) {
        INSTANCE.application = application;
    }

    /**
     * The config's URL is used unless {@link #updateServerUrl} has already set one.
     */
    public static void init(String appKey, Config config) {
        INSTANCE.appKey = appKey;
        // A URL set by updateServerUrl before init wins over the config's. An empty config URL
        // leaves serverUrl null, and track then drops events.
        if (INSTANCE.serverUrl == null) {
            INSTANCE.updateServerUrl(config.getServerUrl());
        }
        INSTANCE.initialized = true;
    }

    public static boolean isInitialized() {
        return INSTANCE.initialized;
    }

    @Override
    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void registerDynamicSuperProperties(DynamicSuperProperties properties) {
        this.superProperties = properties;
    }

    @Override
    public void updateServerUrl(String serverUrl) {
        // A null or empty URL keeps the current one.
        if (!TextUtils.isEmpty(serverUrl)) {
            this.serverUrl = serverUrl;
        }
    }

    @Override
    public void track(String event, TrackParams params) {
        // Read once into a local, so the check and the request use the same URL even if it changes
        // meanwhile.
        String url = serverUrl;
        if (!initialized || url == null || AdapterManager.getNetworkAdapter() == null) {
            Log.w(TAG, "not ready, dropped " + event);
            return;
        }
        JSONObject properties = new JSONObject();
        DynamicSuperProperties supplier = superProperties;
        // Super properties go in first and the event's are copied over them, so on a shared key
        // the event's value wins.
        copy(supplier == null ? null : supplier.getDynamicSuperProperties(), properties);
        copy(params == null ? null : params.getProperties(), properties);
        Map<String, String> body = new LinkedHashMap<>();
        // valueOf turns an unset key into the text "null" instead of failing.
        body.put("appKey", String.valueOf(appKey));
        Application app = application;
        body.put("package", app == null ? "" : app.getPackageName());
        body.put("event", event);
        body.put("time", String.valueOf(SystemUtils.getUtcTimeMillis()));
        // Missing identifiers are sent as empty strings, so every field is present in the form.
        body.put("deviceId", deviceId == null ? "" : deviceId);
        body.put("oaid", oaid == null ? "" : oaid);
        body.put("properties", properties.toString());
        Request request = new Request(url, Method.POST, null, null, body);
        // The callback only logs; a failed event is not retried.
        AdapterManager.getNetworkAdapter().startRequest(request, new Callback() {
            @Override
            public void onSuccess(Response response) {
                Log.d(TAG, "tracked " + event + ": " + response.getRawBody());
            }

            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, "track " + event + " failed: " + code + " " + msg);
            }
        });
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // opt copies the raw value, nested objects included. A key that fails is logged
                // and skipped so the remaining keys still copy.
                to.put(key, from.opt(key));
            } catch (Exception e) {
                Log.w(TAG, "property " + key, e);
            }
        }
    }
}
