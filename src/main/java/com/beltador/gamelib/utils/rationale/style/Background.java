/*
 * Wraps another factory's view and sets a resource as its background; create needs setFactory
 * first, and toString reads the same id as a string resource from the PCSDK application.
 */
package com.beltador.gamelib.utils.rationale.style;

import android.content.Context;
import android.view.View;

import com.beltador.gamelib.PCSDK;

public class Background extends RationaleStyle {


    public int resId;

    public Background(int resId) {
        this.resId = resId;

    }


    @Override
    public View create(Context context) {
        View rv = factory.create(context);

        rv.setBackgroundResource(resId);
        return rv;
    }

    /**
     * 字符化
     * */
    public String toString() {
        String background = PCSDK.getInstance().getApplication().getResources().getString(resId);
        return "Background{"+background+"},"+super.toString();
    }


}
