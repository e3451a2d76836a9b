/*
 * Holds the plugin classes named in the PLUGINS setting, loading them by name and handing out
 * copies for PluginManager to instantiate. loadPluginInfo must run before
 * PluginManager.onApplicationCreate, because an empty list starts no plugins.
 */
package com.beltador.gamelib.Plugin;

import android.content.Context;
import android.text.TextUtils;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads which channel plugins the game packs: the setting PLUGINS, a comma-separated list of
 * classes that implement ActivityLifecycleListener and have a no-arg constructor.
 */
public class PluginFactory {

    private static final PluginFactory INSTANCE = new PluginFactory();

    /**
     * Only loadPluginInfo fills this list and only getPluginClasses copies it out; both lock the
     * instance, so a reload never shows half a list.
     */
    private final List<Class<?>> pluginClasses = new ArrayList<>();

    public static PluginFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void loadPluginInfo(Context context) {
        pluginClasses.clear();
        String names = ResUtils.getConfig(context, "PLUGINS", "");
        // Example: "a.B, ,c.D" splits into three parts; the blank middle part is skipped and the
        // other two are trimmed before lookup.
        for (String name : names.split(",")) {
            if (TextUtils.isEmpty(name.trim())) {
                continue;
            }
            try {
                pluginClasses.add(Class.forName(name.trim()));
            } catch (ClassNotFoundException e) {
                PGLog.e("plugin not found: " + name.trim());
            }
        }
    }

    synchronized List<Class<?>> getPluginClasses() {
        return new ArrayList<>(pluginClasses);
    }
}
