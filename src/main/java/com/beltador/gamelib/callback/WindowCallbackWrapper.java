/*
 * Declares the hook types for touch and key events; the boxed Boolean answer, not boolean, is what
 * lets null mean pass-through.
 */
package com.beltador.gamelib.callback;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Hooks in front of a window's {@link android.view.Window.Callback}. A hook answering null lets
 * the event through to the wrapped callback; any other answer is returned instead.
 */
public class WindowCallbackWrapper {

    public interface DispatchTouchEvent {
        Boolean dispatchTouchEvent(MotionEvent event);
    }

    public interface DispatchKeyEvent {
        Boolean dispatchKeyEvent(KeyEvent event);
    }
}
