/*
 * Starts the game through FreshGameApplication and StartExample.Game against a GameServer on its
 * fixed port, and checks the whole chain: the server config arrives and is applied, lifecycle
 * calls and permission results reach PCSDK listeners both from the activity and through Sdk's
 * delegate, configuration changes call through to Activity, and a tlog route from the activity
 * reaches the server. The server lives for the whole class. The activity, and the listener that
 * records into calls, are rebuilt for each test.
 */
package com.beltador.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.callback.CommonActivityLifecycleListener;
import com.beltador.gamelib.permission.ComplianceRouteTest;
import com.beltador.gamelib.sdk.Sdk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.GameServer;

/**
 * The start as the game joins it: {@link GameApplication} and the game's activity, against the
 * server stand-in on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class GameStartTest {

    private static GameServer server;
    /**
     * Events seen by the listener, in order; each test instance gets a new list.
     */
    private final List<String> calls = new ArrayList<>();
    private ActivityController<StartExample.Game> controller;
    private StartExample.Game game;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fixed port, because the settings' server URL points there; one server serves the whole
        // class.
        server = new GameServer().start(GameServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume before the listener is
        // added, so those first calls are not recorded.
        controller = Robolectric.buildActivity(StartExample.Game.class).setup();
        game = controller.get();
        PCSDK.getInstance().addActivityLifeCycleListener(new CommonActivityLifecycleListener() {
            @Override
            public void onPause(Activity activity) {
                calls.add("pause");
            }

            @Override
            public void onResume(Activity activity) {
                calls.add("resume");
            }

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                calls.add("permissions " + requestCode);
            }

            @Override
            public void onConfigurationChanged(Activity activity, Configuration newConfig) {
                calls.add("configuration " + newConfig.orientation);
            }
        });
    }

    @Test
    public void startFetchesAndAppliesTheServerConfig() throws Exception {
        assertTrue(Sdk.isBaseContextAttached() && Sdk.isOnCreated());
        assertSame(RuntimeEnvironment.getApplication(), PCSDK.getInstance().getApplication());
        assertSame(game, PCSDK.getInstance().getActivity());

        // The config comes back asynchronously; idleUntil runs the main looper for up to 10 s
        // until it is set.
        assertTrue(StartExample.idleUntil(() -> PCSDK.getInstance().getServerConfig() != null));
        assertEquals("http://127.0.0.1:" + GameServer.DEFAULT_PORT + "/tlog", PCSDK.getInstance().getServerConfig().getSendTlogUrl());
    }

    @Test
    public void lifecycleReachesListenersThroughProxyAndDelegate() {
        // Yields pause and then resume; the permission answer then adds "permissions 7" and the
        // direct delegate call a second "pause".
        controller.pause().resume();
        ComplianceRouteTest.answer(game, 7, new String[0]);
        Sdk.delegateListener().onPause(game);

        assertEquals(Arrays.asList("pause", "resume", "permissions 7", "pause"), calls);
    }

    @Test
    public void configurationChangeAndSavedStateGoThroughSuper() {
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Clearing mCalled first means a true value afterwards can only come from
        // Activity.onConfigurationChanged having run during this call.
        ReflectionHelpers.setField(Activity.class, game, "mCalled", false);

        game.onConfigurationChanged(landscape);

        // what Android checks after the call, else SuperNotCalledException
        assertTrue(ReflectionHelpers.getField(game, "mCalled"));
        assertEquals(Arrays.asList("configuration " + Configuration.ORIENTATION_LANDSCAPE), calls);

        // the views' state, saved by Activity, is there when the system recreates the game
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertTrue(saved.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void tlogRouteFromTheActivityReachesTheServer() throws Exception {
        PCSDK.getInstance().initCallback(0, "ok"); // the SDK's init is done: tlog goes out

        game.callSdkRouterApi("papersdk://internal/tlog",
                "{\"eventId\":\"7\",\"eventName\":\"h9Start\",\"format\":\"json\",\"content\":{\"level\":3}}");
        // Runs what the route posted to the main looper before waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to 5 s for a tlog row naming h9Start; null means none came.
        String row = server.tlog.await("h9Start", 5000);
        assertNotNull(row);
        // The row is JSON whose content still holds level 3 from the request.
        assertEquals(3, JSON.parseObject(row).getJSONObject("content").getIntValue("level"));
    }
}
