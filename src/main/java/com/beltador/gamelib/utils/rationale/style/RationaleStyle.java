/*
 * Base for styles that decorate another RationaleViewFactory: setFactory stores the inner factory
 * and returns this for chaining, and a subclass's create builds the inner view and then adjusts
 * it. The static helpers are shorthand constructors for the margin, system-UI, padding and
 * background styles, and layoutParams gives subclasses FrameLayout params to edit on a view.
 */
package com.beltador.gamelib.utils.rationale.style;

import android.view.View;
import android.widget.FrameLayout;

import com.beltador.gamelib.utils.rationale.RationaleViewFactory;

public abstract class RationaleStyle implements RationaleViewFactory {

    /**
     * Must be set before create or toString, both of which read it without a null check.
     */
    public RationaleViewFactory factory;

    public RationaleStyle setFactory(RationaleViewFactory factory) {
        this.factory = factory;
        return this;
    }



    public static RationaleStyle margin(
            float left, float top, float right, float bottom) {
        return new Margin(left,top, right, bottom);
    }

    public static RationaleStyle fitSystemUi() {
        return new FitSystemUi();
    }

    public static RationaleStyle padding(
            float left, float top, float right, float bottom) {
        return new Padding(left,top,right,bottom);
    }

    public static RationaleStyle backgroundResource(int resId) {
        return new Background(resId);
    }


    public FrameLayout.LayoutParams layoutParams(View view){
        // The cast assumes any existing params are FrameLayout.LayoutParams; when none exist, full
        // width and wrapped height are used, and the params are set back so later edits take
        // effect.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if(layoutParams== null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(layoutParams);
        return layoutParams;
    }

    /**
     * 字符化
     * */
    public String toString() {
        return factory.toString();
    }
}
