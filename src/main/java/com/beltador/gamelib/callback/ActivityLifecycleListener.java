/*
 * Declares one callback per activity event, and each receives the activity it came from, so one
 * listener can serve several activities. Implementations are registered with PCSDK, as
 * PluginManager and PermissionProcessor do; CommonActivityLifecycleListener gives empty defaults.
 */
package com.beltador.gamelib.callback;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game activity's lifecycle, as GameActivity passes it on.
 */
public interface ActivityLifecycleListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onPause(Activity activity);

    /**
     * grantResults lines up with permissions by index; PermissionProcessor reads only the first
     * entry and counts an empty array as a denial.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onRestart(Activity activity);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onResume(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);
}
