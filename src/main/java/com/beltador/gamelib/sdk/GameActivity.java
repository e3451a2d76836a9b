/*
 * Hosts the game in an Activity that, on creation, registers itself and a message listener with
 * PCSDK and forwards each lifecycle callback, with itself as the activity argument, to the proxy
 * listener from Sdk.proxyListener. Most overrides call super first and then the delegate, so
 * listeners run after the framework has handled the event. onActivityResult, onNewIntent,
 * onRequestPermissionsResult and onWindowFocusChanged do not call super and only forward.
 */
package com.beltador.gamelib.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.beltador.gamelib.PCRouter;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.ActivityLifecycleListener;

/**
 * 游戏使用的 Activity, 将生命周期回调转发给 SDK 的监听器
 */
public class GameActivity extends Activity {

    /**
     * Initialized when the Activity is constructed, so it is ready before the first lifecycle
     * callback arrives.
     */
    public final ActivityLifecycleListener delegate = Sdk.proxyListener();

    /**
     * 在 UI 线程调用 SDK 路由接口
     *
     * @param url    路由地址
     * @param reqStr 请求过来的数据
     */
    public void callSdkRouterApi(final String url, final String reqStr) {
        // runOnUiThread runs the call at once when already on the UI thread and otherwise posts it
        // to the main looper; this overload passes no callback.
        runOnUiThread(() -> PCRouter.router(url, reqStr));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations come before listeners receive onCreate, so PCSDK already holds this
        // activity and listener by the time they do.
        PCSDK.getInstance().setActivity(this);
        // Messages PCSDK delivers to this listener are passed to sendResultToGame.
        PCSDK.getInstance().setListener(message -> sendResultToGame(message));
        delegate.onCreate(this, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        delegate.onDestroy(this);
    }


    @Override
    public void onNewIntent(Intent intent) {
        delegate.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        delegate.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        delegate.onRestart(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        delegate.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        delegate.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(this, outState);
    }


    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        delegate.onStop(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(this, hasFocus);
    }

    public void sendResultToGame(String message) {
        // Only writes the message to standard output.
        System.out.println(message);
    }

}
