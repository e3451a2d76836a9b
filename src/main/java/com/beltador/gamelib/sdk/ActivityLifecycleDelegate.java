/*
 * Passes every Activity lifecycle callback on to all listeners registered on the PCSDK singleton,
 * in the iteration order of the collection PCSDK returns. Each override captures its arguments in
 * a lambda and hands it to forEach, which fetches the listener collection from PCSDK on every
 * dispatch, so listeners registered between callbacks are reached by the next one.
 * Sdk.delegateListener returns an instance of this class as an explicit alternative to the
 * reflective proxy.
 */
package com.beltador.gamelib.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.ActivityLifecycleListener;

import io.reactivex.functions.Consumer;

import java.util.Collection;

public class ActivityLifecycleDelegate implements ActivityLifecycleListener {

    /**
     * Consumer.accept is declared to throw Exception, so each failure is wrapped in a
     * RuntimeException; because the exception leaves the loop, listeners after a failing one miss
     * that callback.
     */
    public static void forEach(Consumer<ActivityLifecycleListener> consumer) {
        for (ActivityLifecycleListener listener : getActivityLifeCycleListener()) {
            try {
                consumer.accept(listener);
            } catch (Exception e) {
                // RuntimeExceptions are caught by the same clause and wrapped as well, so callers
                // always see a RuntimeException whose cause is the listener's exception.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the collection PCSDK holds at the time of the call.
     */
    public static Collection<ActivityLifecycleListener> getActivityLifeCycleListener() {
        return PCSDK.getInstance().getActivityLifeCycleListener();
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Arguments are captured by the lambda and passed unchanged, including a possibly null
        // Intent.
        forEach(it -> it.onActivityResult(activity, requestCode, resultCode, data));
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        forEach(it -> it.onConfigurationChanged(activity, newConfig));
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        forEach(it -> it.onCreate(activity, savedInstanceState));
    }

    @Override
    public void onDestroy(Activity activity) {
        forEach(it -> it.onDestroy(activity));
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        forEach(it -> it.onNewIntent(activity, intent));
    }

    @Override
    public void onPause(Activity activity) {
        forEach(it -> it.onPause(activity));
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Every listener receives the same array instances, so a change one listener makes to
        // permissions or grantResults is seen by the listeners after it.
        forEach(it -> it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults));
    }

    @Override
    public void onRestart(Activity activity) {
        forEach(it -> it.onRestart(activity));
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        forEach(it -> it.onRestoreInstanceState(activity, savedInstanceState));
    }

    @Override
    public void onResume(Activity activity) {
        forEach(it -> it.onResume(activity));
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        forEach(it -> it.onSaveInstanceState(activity, outState));
    }

    @Override
    public void onStart(Activity activity) {
        forEach(it -> it.onStart(activity));
    }

    @Override
    public void onStop(Activity activity) {
        forEach(it -> it.onStop(activity));
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        forEach(it -> it.onWindowFocusChanged(activity, hasFocus));
    }
}
