/*
 * Rationale popup views are built by factories that styles can wrap, each style changing the view
 * its inner factory returns.
 */
package com.beltador.gamelib.utils.rationale;

import android.content.Context;
import android.view.View;

import com.beltador.gamelib.utils.rationale.style.RationaleStyle;

/**
 * Builds the view of one rationale popup.
 */
public interface RationaleViewFactory {

    View create(Context context);

    /**
     * Wraps this factory in the styles, in argument order: the last style is the outermost.
     */
    default RationaleViewFactory applyStyle(RationaleStyle... styles) {
        // For example, applyStyle(a, b) gives b wrapping a wrapping this, so b acts last on a's
        // view. With no styles, this is returned.
        RationaleViewFactory factory = this;
        for (RationaleStyle style : styles) {
            factory = style.setFactory(factory);
        }
        return factory;
    }
}
