/*
 * Checks which view Rationale.show builds for each kind of rationale string. Plain text and HTML
 * both end up in a TextView, with the markup stripped. A URL is loaded into a GameWebView. A
 * "WebData:" prefix loads the rest of the string as markup into a web view held inside a
 * RoundCorner. Every case goes through show(), which waits for the popup, requires it to be
 * showing, and returns the view with id pcsdk_permission_rationale from the popup's content.
 */
package com.beltador.gamelib.utils.rationale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltador.gamelib.R;
import com.beltador.gamelib.permission.ComplianceRouteTest;
import com.beltador.gamelib.ui.view.RoundCorner;
import com.beltador.gamelib.ui.webview.web.GameWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RationaleTest {

    @Before
    public void setUp() {
        // The SDK is initialised and an activity is set up before each test, so Rationale has both
        // in place when a test calls show.
        ComplianceRouteTest.initSdk();
        Robolectric.buildActivity(Activity.class).setup();
    }

    private View show(String rationale) {
        Rationale.show(rationale);
        // Advances the main looper by 600 ms of virtual time, so whatever Rationale.show posted
        // has run before popupWindowRef is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // popupWindowRef holds the latest popup, so the returned view always belongs to the
        // rationale just shown.
        PopupWindow popup = Rationale.popupWindowRef.get();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.pcsdk_permission_rationale);
    }

    @Test
    public void textAndHtmlShowAsText() {
        assertEquals("只是文字", ((TextView) show("只是文字")).getText().toString());
        PopupWindow first = Rationale.popupWindowRef.get();
        assertEquals("粗体说明", ((TextView) show("<b>粗体</b>说明")).getText().toString());
        // Showing a second rationale dismisses the first popup rather than stacking on top of it.
        assertFalse(first.isShowing());
    }

    @Test
    public void urlShowsThePageAndWebDataTheMarkup() {
        View page = show("https://example.com/rationale.html");
        assertTrue(page instanceof GameWebView);
        assertEquals("https://example.com/rationale.html", shadowOf((WebView) page).getLastLoadedUrl());

        RoundCorner frame = (RoundCorner) show("WebData:<p>说明</p>");
        // For WebData the rationale view is the RoundCorner, its first child is the web view, and
        // only the text after the prefix is passed to loadDataWithBaseURL.
        assertEquals("<p>说明</p>", shadowOf((WebView) frame.getChildAt(0)).getLastLoadDataWithBaseURL().data);
    }
}
