/*
 * View helpers that never throw on missing input: colours fall back, null views are ignored, and
 * spans cover the whole text.
 */
package com.beltador.pcsdktp.compat;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Applies the configured look, where an empty or unreadable value keeps the built-in one.
 */
public class UiUtil {

    public static int parseColor(String colour, int fallback) {
        if (TextUtils.isEmpty(colour)) {
            return fallback;
        }
        try {
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; for example, "#zz"
            // throws IllegalArgumentException, which yields the fallback.
            return Color.parseColor(colour);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static void setTextColor(TextView view, String colour) {
        // The fallback is the view's current colour, so an empty or unreadable value leaves the
        // colour unchanged.
        view.setTextColor(parseColor(colour, view.getCurrentTextColor()));
    }

    /** text with span over all of it. */
    public static CharSequence setSpan(CharSequence text, Object span) {
        SpannableString result = new SpannableString(text);
        result.setSpan(span, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
