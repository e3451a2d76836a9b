/*
 * Builds each class from PluginFactory through its no-argument constructor and registers the
 * result with PCSDK as an activity-lifecycle listener.
 */
package com.beltador.gamelib.Plugin;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.ActivityLifecycleListener;

/**
 * Starts the plugins PluginFactory found: each becomes one of PCSDK's activity-lifecycle
 * listeners.
 */
public class PluginManager {

    public static void onApplicationCreate(Application application) {
        for (Class<?> pluginClass : PluginFactory.getInstance().getPluginClasses()) {
            try {
                PCSDK.getInstance().addActivityLifeCycleListener(
                        (ActivityLifecycleListener) pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                PGLog.e("plugin " + pluginClass.getName(), e);
            }
        }
    }
}
