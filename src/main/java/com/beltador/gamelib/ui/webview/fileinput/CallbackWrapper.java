/*
 * Wraps a ValueCallback so that only the first value is passed on; later values are printed to
 * standard output and dropped. Equality and hash code follow the wrapped callback, so two wrappers
 * of the same callback compare equal.
 */
package com.beltador.gamelib.ui.webview.fileinput;

import android.webkit.ValueCallback;

import java.util.Arrays;

public class CallbackWrapper<T> implements ValueCallback<T> {
    public final ValueCallback<T> callback;

    public boolean consumed;

    public CallbackWrapper(ValueCallback<T> callee) {
        // Unwraps an existing wrapper so wrappers never nest, and the new consumed flag applies
        // directly to the innermost callback.
        if (callee instanceof CallbackWrapper) {
            callee = ((CallbackWrapper<T>) callee).callback;
        }

        callback = callee;
    }

    public static String str(Object object) {
        // Formats object arrays element by element, e.g. two Uris print as [a, b], and null prints
        // as null.
        return object == null ? "null" : object.getClass().isArray() ? Arrays.toString((Object[]) object) : object.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CallbackWrapper.class != o.getClass()) return false;

        CallbackWrapper that = (CallbackWrapper) o;

        return callback != null ? callback.equals(that.callback) : that.callback == null;
    }

    @Override
    public int hashCode() {
        return callback != null ? callback.hashCode() : 0;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public void onReceiveValue(T value) {
        if (isConsumed()) {
            System.out.println(this + ".onReceiveValue(" + str(value) + "), but consumed");
        } else {
            callback.onReceiveValue(value);
            System.out.println(this + ".onReceiveValue(" + str(value) + ")");

            // Set only after the inner callback returns, so an exception thrown there leaves the
            // wrapper unconsumed.
            consumed = true;
        }
    }

    @Override
    public String toString() {
        return "CallbackWrapper{" +
                "" + callback +
                '}';
    }

}
