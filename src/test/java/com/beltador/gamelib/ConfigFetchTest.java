/*
 * Runs the config fetch against a GameServer started for each test. The first test goes through
 * PCSDK.onApplicationCreate and checks that the config lands in PCSDK and that the raw answer is
 * stored in PCPrefer. The second starts FetchSdkConfig directly with one failed answer, then
 * checks the status sequence and that only two requests are made.
 */
package com.beltador.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beltador.gamelib.internal.PCSDKOnFetchClientConfigListener;
import com.beltador.gamelib.utils.FetchSdkConfig;
import com.beltador.gamelib.utils.FetchSdkConfig.Status;
import com.beltador.gamelib.utils.RetrofitClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.GameServer;

/**
 * The config fetch against the game-server stand-in (settings: SERVER_URL on port 18765).
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer().start(GameServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Application, preferences and Retrofit client are all set before any fetch;
        // onApplicationCreate and FetchSdkConfig.start come only after them.
        PCSDK.getInstance().setApplication(app);
        PCPrefer.initialize(app);
        RetrofitClientManager.setupRetrofitClient(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configReachesPcsdkAndRawAnswerIsKept() throws Exception {
        CountDownLatch success = new CountDownLatch(1);
        PCSDK pcsdk = PCSDK.getInstance();
        pcsdk.addOnFetchConfigListener(new PCSDKOnFetchClientConfigListener());
        // Counts down only on SUCCESS, so a FETCH or ORIGIN event alone does not end the wait.
        pcsdk.addOnFetchConfigListener((status, data) -> {
            if (status == Status.SUCCESS) success.countDown();
        });

        pcsdk.onApplicationCreate(RuntimeEnvironment.getApplication());

        assertTrue(success.await(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1:" + GameServer.DEFAULT_PORT + "/tlog", pcsdk.getServerConfig().getSendTlogUrl());
        // With the null default, a missing entry makes contains throw and fails the test.
        String kept = PCPrefer.getString(PCPrefer.CLIENT_CONFIG, null);
        assertTrue(kept, kept.contains("\"send_tlog_url\""));
        assertEquals(0, PCPrefer.getClientConfig().getRet());
    }

    @Test
    public void failedAnswerIsRetriedAtOnce() throws Exception {
        // The server fails one config request. The first attempt then ends in CD and the retry
        // ends in SUCCESS, so two requests reach the server.
        server.failConfig.set(1);
        List<Status> events = new CopyOnWriteArrayList<>();
        CountDownLatch finish = new CountDownLatch(1);

        FetchSdkConfig.start((status, data) -> {
            events.add(status);
            if (status == Status.FINISH) finish.countDown();
        });

        // the first retry does not wait the 20 s cool-down
        assertTrue(finish.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(Status.FETCH, Status.ORIGIN, Status.CD, Status.FETCH, Status.ORIGIN,
                Status.SUCCESS, Status.FINISH), events);
        assertEquals(2, server.configRequests.get());
    }
}
