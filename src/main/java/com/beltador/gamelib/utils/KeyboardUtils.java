/*
 * Hides the soft keyboard through the input method service, using the window token of any view in
 * that window.
 */
package com.beltador.gamelib.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Hides the soft keyboard of the window that holds {@code view}.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Does nothing when the service is absent. Flag 0 hides the keyboard however it was
            // shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
