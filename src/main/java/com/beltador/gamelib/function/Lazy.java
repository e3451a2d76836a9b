/*
 * A deferred value; isInitialized tells whether getValue has already produced it.
 */
package com.beltador.gamelib.function;

/**
 * A value computed on first use.
 */
public interface Lazy<T> {
    T getValue();

    boolean isInitialized();
}
