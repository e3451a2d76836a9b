/*
 * Loads the URL from the "url" extra into a GameWebView that fills the activity. When the page
 * asks for a file chooser, the accept types are set on AcceptTypeManager first and the request is
 * then handed to it. The manager also receives every activity result. Permission results go to the
 * SDK's delegate listener, and Back steps through the page history before it closes the activity.
 */
package com.beltador.gamelib.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.beltador.gamelib.callback.ActivityLifecycleListener;
import com.beltador.gamelib.sdk.Sdk;
import com.beltador.gamelib.ui.webview.fileinput.AcceptTypeManager;
import com.beltador.gamelib.ui.webview.web.GameWebView;

/**
 * The SDK's web page (protocols, customer service). A page's {@code <input type=file>} goes to
 * {@link AcceptTypeManager}; permission answers go to the SDK's listeners, as from GameActivity.
 */
public class WebviewActivity extends Activity {

    public static final String EXTRA_URL = "url";

    private final ActivityLifecycleListener delegate = Sdk.delegateListener();
    public GameWebView webView;
    private AcceptTypeManager acceptTypeManager;

    public static void go(Context context, String url) {
        Intent intent = new Intent(context, WebviewActivity.class).putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the chrome client is set, because onShowFileChooser reads it.
        acceptTypeManager = new AcceptTypeManager(this);
        webView = new GameWebView(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] types = fileChooserParams.getAcceptTypes();
                acceptTypeManager.setAcceptType(types == null ? null : TextUtils.join(",", types));
                return acceptTypeManager.onShowFileChooser(view, filePathCallback, fileChooserParams);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        acceptTypeManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the activity's own teardown, so the page stops together with
        // the activity.
        webView.destroy();
        super.onDestroy();
    }
}
