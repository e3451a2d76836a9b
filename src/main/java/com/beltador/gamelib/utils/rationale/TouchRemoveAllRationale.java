/*
 * Window input hooks that clear rationale views from a window on user input. When no view with the
 * rationale id is present, both hooks return null; when one is present, they return false.
 */
package com.beltador.gamelib.utils.rationale;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.beltador.gamelib.R;
import com.beltador.gamelib.callback.WindowCallbackWrapper;

public class TouchRemoveAllRationale implements WindowCallbackWrapper.DispatchTouchEvent,
        WindowCallbackWrapper.DispatchKeyEvent {

    public final Window window;

    public TouchRemoveAllRationale(Window window) {
        this.window = window;
    }

    @Override
    public Boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch removes every rationale view while one is present.
        View view = getRationaleView();
        if (null != view) {
            Rationale.removeViewsFromWindow(window);
            return false;
        }
        return null;
    }

    @Override
    public Boolean dispatchKeyEvent(KeyEvent event) {
        View view = getRationaleView();
        if (null != view) {
            // The key event goes to the rationale view first, and the views are removed only if
            // that view does not handle it.
            if (!view.dispatchKeyEvent(event)) {
                Rationale.removeViewsFromWindow(window);
            }
            return false;
        }
        return null;
    }

    public View getRationaleView() {
        return window.findViewById(R.id.pcsdk_permission_rationale);
    }
}
