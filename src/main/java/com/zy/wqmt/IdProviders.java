/*
 * Collects ids that other parts dispatch into a concurrent map keyed by type, which the single-id
 * providers read. Values reach the map only through the listener that listen registers. The class
 * also gives the providers a shared preferences file and the test for a usable id.
 */
package com.zy.wqmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared parts of the id providers: the base class, the junk-value check, and the ids other parts
 * report through {@link TLogIdManager} (gaid, oaid, appsflyer, firebase, ...), kept by type.
 */
public class IdProviders {

    /**
     * Written by the listener and read by providers on any thread; a later id of the same type
     * replaces the earlier one.
     */
    static final Map<String, String> received = new ConcurrentHashMap<>();

    /**
     * Starts keeping the ids dispatched through {@link TLogIdManager} (done once at start-up).
     */
    static void listen() {
        TLogIdManager.getInstance().register((type, id) -> {
            // A null type would make ConcurrentHashMap.put throw. Placeholder ids are filtered
            // out, so they never replace a real id already stored.
            if (type != null && IdProvider.isEffectiveId(id)) {
                received.put(type, id);
            }
        });
    }

    /**
     * The last effective id reported for the type, or null while none has been.
     */
    static String received(String type) {
        return received.get(type);
    }

    /**
     * The SDK's own small preferences file for ids; null before the application is set.
     */
    static SharedPreferences prefs() {
        Context app = PCSDK.getInstance().getApplication();
        return app == null ? null : app.getSharedPreferences("pcsdk_ids", Context.MODE_PRIVATE);
    }

    public abstract static class IdProvider<T> {

        public abstract T provide();

        /**
         * False for empty values and for the placeholders devices answer when they have no id:
         * "unknown", "null", or only zeros and dashes (e.g. "00000000-0000-0000-0000-000000000000").
         */
        public static boolean isEffectiveId(String id) {
            if (TextUtils.isEmpty(id) || "unknown".equalsIgnoreCase(id) || "null".equalsIgnoreCase(id)) {
                return false;
            }
            // "0000-00" holds only zeros and dashes and is rejected, while "00a0" reaches 'a' and
            // is accepted.
            for (int i = 0; i < id.length(); i++) {
                char c = id.charAt(i);
                if (c != '0' && c != '-') {
                    return true;
                }
            }
            return false;
        }
    }
}
