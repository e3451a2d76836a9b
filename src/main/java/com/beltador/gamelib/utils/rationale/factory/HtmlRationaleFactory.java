/*
 * Supplies the rationale string parsed as HTML as the text of the inherited text view.
 */
package com.beltador.gamelib.utils.rationale.factory;

import android.os.Build;
import android.text.Html;

import com.beltador.gamelib.utils.rationale.RationaleViewFactory;

/**
 * Rationale text given as HTML, shown in the default text view.
 */
public class HtmlRationaleFactory extends TextRationaleFactory {

    public HtmlRationaleFactory(String rationale) {
        super(rationale);
    }

    @Override
    public CharSequence getText() {
        // From API 24 the flagged overload is used; legacy mode matches the single-argument form
        // used on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(rationale, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(rationale);
    }

    public static RationaleViewFactory create(String html) {
        return new HtmlRationaleFactory(html);
    }
}
