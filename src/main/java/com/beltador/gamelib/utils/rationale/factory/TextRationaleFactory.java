/*
 * Builds the plain-text rationale view: each create call shows the string given at construction in
 * a new black TextView, and toString prefixes that string with "TextData:".
 */
package com.beltador.gamelib.utils.rationale.factory;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.beltador.gamelib.utils.rationale.RationaleViewFactory;

/**
 * 文字话术view(应用默认风格)
 */
public class TextRationaleFactory implements RationaleViewFactory {


    public final String rationale;

    public TextRationaleFactory(String rationale) {
        this.rationale = rationale;
    }

    /**
     * 返回话术文案
     * */
    public CharSequence getText() {
        return rationale;
    }

    /**
     * 字符化
     * */
    public String toString() {
        return "TextData:"+rationale;
    }

    @Override
    public View create(Context context) {
        TextView tv = new TextView(context);
        // Scrolling movement lets text taller than the view's given height scroll within it rather
        // than being cut off.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv.setText(getText());
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    public static RationaleViewFactory create(String rationale) {
        return new TextRationaleFactory(rationale);
    }

}
