/*
 * Shows the rationale as inline HTML. Each create call renders the stored string in a new WebView
 * inside a RoundCorner container with a 4 dp radius and returns that container, so callers size
 * and style the wrapper rather than the WebView.
 */
package com.beltador.gamelib.utils.rationale.factory;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.beltador.gamelib.ui.view.RoundCorner;
import com.beltador.gamelib.utils.Ui;
import com.beltador.gamelib.utils.rationale.RationaleViewFactory;

public class WebDataRationaleFactory implements RationaleViewFactory {

    public String rationale;

    public WebDataRationaleFactory(String rationale) {
        this.rationale = rationale;
    }

    /**
     * 字符化
     * */
    public String toString() {
        return "WebData:"+rationale;
    }

    @Override
    public View create(Context context) {
        RoundCorner roundCorner = new RoundCorner(context);
        roundCorner.setRadius(Ui.dp(4.0F));
        WebView webView = new WebView(context);
        // Zero scrollbar size and zero padding let the page fill the rounded container edge to
        // edge.
        webView.setScrollBarSize(0);
        webView.setPadding(0,0,0,0);
        // The rationale string is the page content itself, not a URL; '%' and '#' stay as written.
        webView.loadDataWithBaseURL(null,rationale,"text/html","UTF-8",null);
        roundCorner.addView(webView);
        return roundCorner;
    }

    public static RationaleViewFactory create(String rationale) {
        return new WebDataRationaleFactory(rationale);
    }

}
