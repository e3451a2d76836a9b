/*
 * Computes a value once, on the first getValue, by running the initializer under a lock; the
 * LazyUtil sentinel tells an unset value from a computed null.
 */
package com.beltador.gamelib.function.impl;

import com.beltador.gamelib.function.Function0;
import com.beltador.gamelib.function.Lazy;

/**
 * 线程安全的延迟初始化实现
 * @param <T> data type.
 */
public class SynchronizedLazyImpl<T> implements Lazy<T> {

    public volatile Object value;
    public final Object lock;
    public final Function0<? extends T> initializer;

    public SynchronizedLazyImpl(Function0<? extends T> initializer) {
        this(initializer, null);
    }

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        this.value = LazyUtil.UNINITIALIZED_VALUE;
        this.initializer = initializer;
        // Without an explicit lock, the instance itself is the monitor.
        this.lock = lock == null ? this : lock;
    }

    @Override
    public T getValue() {
        // Every read takes the lock, so a slow initializer blocks other callers; if it throws, the
        // value stays unset and the next call runs it again.
        synchronized (this.lock) {
            if (this.value == LazyUtil.UNINITIALIZED_VALUE) {
                this.value = this.initializer.invoke();
            }
        }
        return (T) this.value;
    }

    @Override
    public boolean isInitialized() {
        return this.value != LazyUtil.UNINITIALIZED_VALUE;
    }

    @Override
    public String toString() {
        return this.isInitialized() ? String.valueOf(this.value) : "Lazy value not initialized.";
    }
}
