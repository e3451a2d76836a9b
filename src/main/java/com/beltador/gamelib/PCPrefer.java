/*
 * Wraps one private SharedPreferences file with static typed getters and setters, and keeps the
 * last client config there as JSON. The file is opened lazily: any read or write before initialize
 * opens it through PCSDK's application, so PCSDK.setApplication must have run by then. Writes use
 * apply, so a value is visible to the next read at once and reaches disk in the background.
 */
package com.beltador.gamelib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.model.bean.ConfigResult;

/**
 * The SDK's preferences (one SharedPreferences file).
 */
public class PCPrefer {

    public static final String NAME = "pcsdk_prefer";

    /**
     * The raw JSON of the last successful config answer.
     */
    public static final String CLIENT_CONFIG = "client_config";
    public static final String TLOG_DEVICEID = "tlog_deviceid";
    public static final String GUEST_ACCOUNT = "guest_account";
    public static final String GUEST_PWD = "guest_pwd";
    public static final String LOCAL_ACCOUNT_INFO = "local_account_info";

    /**
     * Volatile, so a handle opened on one thread is seen by all. Two threads racing on first
     * access both open the same named file.
     */
    private static volatile SharedPreferences preferences;

    public static void initialize(Application application) {
        preferences = application.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Set up from PCSDK's application when read before initialize.
     */
    private static SharedPreferences prefs() {
        // If PCSDK's application is still null here, getSharedPreferences is called on null and
        // throws NullPointerException.
        if (preferences == null) {
            initialize(PCSDK.getInstance().getApplication());
        }
        return preferences;
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The config kept under {@link #CLIENT_CONFIG}, or null when there is none or it is unreadable.
     */
    public static ConfigResult getClientConfig() {
        // The null default marks a missing key, distinct from a stored value.
        String json = getString(CLIENT_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json, ConfigResult.class);
        } catch (RuntimeException e) {
            PGLog.e("unreadable " + CLIENT_CONFIG, e);
            return null;
        }
    }
}
