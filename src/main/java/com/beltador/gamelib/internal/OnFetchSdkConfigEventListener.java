/*
 * Collects FetchSdkConfig listeners and fans each event out to them in registration order while
 * holding the object's monitor. Registration skips null and allows duplicates, so a listener added
 * twice is called twice. Callers can check membership first, either by identity or by exact class.
 */
package com.beltador.gamelib.internal;

import com.beltador.gamelib.utils.FetchSdkConfig.OnFetchListener;
import com.beltador.gamelib.utils.FetchSdkConfig.Status;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * {@link #onFetchListeners 监听列表管理}
 */
public class OnFetchSdkConfigEventListener implements OnFetchListener{
    public final ArrayList<OnFetchListener> onFetchListeners = new ArrayList<>();
    public synchronized void add(OnFetchListener listener)  {
        if (listener != null) onFetchListeners.add(listener);
    }
    public synchronized boolean contains(OnFetchListener listener)  {
        for (OnFetchListener fetchListener : onFetchListeners) {
            if (fetchListener == listener) return true;
        }
        return false;
    }

    /**
     * 调用自身实例时需要等待每个监听回调结束
     */
    @Override
    public synchronized void onEvent(Status status, Object data) {
        Iterator<OnFetchListener> iterator = onFetchListeners.iterator();
        while (iterator.hasNext()) {
            OnFetchListener onFetchListener = iterator.next();
            // Null entries are dropped during dispatch; add never inserts them, so this only
            // matters if the public list is modified directly.
            if (onFetchListener == null) {
                iterator.remove();
            } else {
                onFetchListener.onEvent(status, data);
            }
        }
    }
    public synchronized boolean contains(Class<? extends OnFetchListener> clz)  {
        for (OnFetchListener fetchListener : onFetchListeners) if (fetchListener != null && fetchListener.getClass() == clz) return true;
        return false;
    }
}
