/*
 * A supplier with no arguments that returns a value of type T each time it is invoked.
 */
package com.beltador.gamelib.function;

/**
 * A function without arguments.
 */
public interface Function0<T> {
    T invoke();
}
