/*
 * Returns one random id for the install from the shared ids file and creates it on first use.
 * Synchronized, so two first calls cannot save different ids.
 */
package com.zy.wqmt;

import android.content.SharedPreferences;

/**
 * An id made on this install (a random UUID) and kept, for devices that give no usable id.
 */
public class LocalIdProvider {

    static final String KEY = "local_id";

    /**
     * The saved id, made and saved on the first call; not kept if the application is not set yet.
     */
    public static synchronized String getId() {
        SharedPreferences prefs = IdProviders.prefs();
        String id = prefs == null ? null : prefs.getString(KEY, null);
        if (id == null) {
            id = IdGenerator.newId();
            if (prefs != null) {
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the id for the next read.
                prefs.edit().putString(KEY, id).apply();
            }
        }
        return id;
    }
}
