/*
 * Tracks the application's activities through one ActivityLifecycleCallbacks installed by init. It
 * keeps weak references to every created activity, a weak reference to the last resumed one, and a
 * count of started activities. That count drives foreground and background detection: each
 * registered OnForeBackground listener is called when the count rises to 1 or drops to 0. Nothing
 * is recorded before init runs.
 */
package com.beltador.gamelib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PcActivityManager {
    /**
     * Count of started minus stopped activities; 0 means background.
     */
    public static final AtomicInteger activeCount = new AtomicInteger();
    @SuppressLint("StaticFieldLeak")
    public static WeakReference<Activity> topRef = null;
    /**
     * Listeners are called in registration order. The list allows duplicates, so a listener added
     * twice is called twice, and remove takes out one copy.
     */
    public static final List<OnForeBackground> FORE_BACKGROUNDS = new ArrayList<>();
    /**
     * background flag.
     */
    public static boolean background;

    /**
     * lifecycle callbacks, registered once in init.
     */
    public static Application.ActivityLifecycleCallbacks callbacks;

    /**
     * activities.
     */
    public static final LinkedHashSet<HashWeakReference<Activity>> activities = new LinkedHashSet<>();

    public static Collection<? extends WeakReference<? extends Activity>> getActivityReferences() {
        return activities;
    }

    public static Activity getTopActivity() {
        WeakReference<Activity> ref = topRef;
        return ref == null ? null : ref.get();
    }

    /**
     * init
     *
     * @param application application
     */
    public synchronized static void init(final Application application) {
        // Repeated calls and a null application are ignored, so later init calls register nothing
        // more.
        if (callbacks != null || null == application) return;
        application.registerActivityLifecycleCallbacks(
                callbacks = new PcActivityLifecycleCallbacks()
        );
    }

    /**
     * Identify whether is in fore-ground.
     *
     * @return flag
     */
    public static boolean isInForeground() {
        return activeCount.get() > 0;
    }

    /**
     * Identify whether is in background.
     *
     * @return flag
     */
    public static boolean isInBackground() {
        return activeCount.get() == 0;
    }

    public static void register(OnForeBackground listener) {
        FORE_BACKGROUNDS.add(listener);
    }

    public static boolean remove(OnForeBackground listener) {
        return FORE_BACKGROUNDS.remove(listener);
    }

    public interface OnForeBackground {
        void onForeBackground(boolean background);
    }

    public static class PcActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private PcActivityLifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The set matches entries by referent, so removal with a fresh wrapper of the same
            // activity finds the stored one. Iteration follows creation order.
            activities.add(new HashWeakReference<>(activity));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(new HashWeakReference<>(activity));
            // Clears the top only when it still points to this activity; if another activity has
            // resumed since, that one stays top.
            if (getTopActivity() == activity) topRef = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            topRef = new WeakReference<>(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the step from 0 to 1 notifies. Moving from activity A to B runs B's start
            // before A's stop, so the count goes 1, 2, 1 and no listener fires.
            if (activeCount.incrementAndGet() == 1) {
                PcActivityManager.background = false;
                for (OnForeBackground listener : FORE_BACKGROUNDS) {
                    listener.onForeBackground(false);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activeCount.getAndDecrement();
            // Checked after the decrement, so listeners hear true only once the last started
            // activity stops.
            if (isInBackground()) {
                PcActivityManager.background = true;
                for (OnForeBackground listener : FORE_BACKGROUNDS) {
                    listener.onForeBackground(true);
                }
            }
        }

    }

    /**
     * Equality and hash use the referent, so two wrappers of one activity are equal; a cleared
     * wrapper hashes to 0.
     */
    public static class HashWeakReference<T> extends WeakReference<T> {
        public HashWeakReference(T referent) {
            super(referent);
        }

        public HashWeakReference(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HashWeakReference)) {
                // Against an object that is not a wrapper, this compares the referent with the
                // object itself; a cleared reference matches any such object.
                return get() == null || get().equals(o);
            } else {
                T a = get();
                Object b = ((HashWeakReference<?>) o).get();

                if (a == null) return b == null;
                else return a.equals(b);
            }
        }

        @Override
        public int hashCode() {
            T a = get();
            if (a == null) return 0;
            else return a.hashCode();
        }
    }
}
