/*
 * Tests RetrofitClient against a local JDK HttpServer: fastjson parsing of a detect-account
 * answer, plain strings sent and received for tlog, the error results for a closed port and for a
 * read timeout, and SimpleRequestPoster handing its answer to the main thread. setUp starts the
 * server on a free port and points RetrofitClient at it before each test. Two tests call init
 * again, one with another base and one with an interceptor.
 */
package com.beltador.eki_library.model.networkTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.GameServer.body;
import static stubserver.GameServer.reply;

import android.os.Looper;

import com.beltador.gamelib.model.api.TlogApi;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AccountDetectResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the form's account as exists=true only for "alice"; sleeps when asked to.
        server.createContext("/v1/detectaccount", ex -> {
            String form = URLDecoder.decode(body(ex), "UTF-8");
            if (form.contains("account=slow")) {
                sleep(500);
            }
            // Compares the whole decoded form, so any field beside account=alice also yields
            // false; account=bob gives exists false, which the main-thread test checks.
            reply(ex, "{\"ret\":0,\"msg\":\"ok\",\"exists\":" + form.equals("account=alice") + "}");
        });
        server.createContext("/tlog", ex -> reply(ex, "got " + body(ex)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        RetrofitClient.init(base);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void parsesAnswerWithFastjson() {
        AccountDetectResult r = RetrofitClient.create(UserApi.class).detectAccount("alice").blockingFirst();
        assertEquals(0, r.getRet());
        assertEquals("ok", r.getMsg());
        assertTrue(r.isExists());
    }

    @Test
    public void rawStringBothWaysOnSubscribingThread() {
        String[] got = new String[1];
        RetrofitClient.create(TlogApi.class).post(base + "tlog", "a|{\"b\":1}|c").subscribe(s -> got[0] = s);
        // No blocking wait: the answer is already there when subscribe returns.
        assertEquals("got a|{\"b\":1}|c", got[0]);
    }

    @Test
    public void closedPortGivesNoNetworkResult() throws Exception {
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // request is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RetrofitClient.init("http://127.0.0.1:" + port + "/");
        assertEquals(-12, RetrofitClient.create(UserApi.class).detectAccount("alice").blockingFirst().getRet());
    }

    @Test
    public void slowAnswerGivesTimeoutResult() {
        // The 50 ms read timeout is shorter than the 500 ms the server sleeps for account=slow, so
        // the call times out.
        RetrofitClient.init(base, chain -> chain.withReadTimeout(50, TimeUnit.MILLISECONDS).proceed(chain.request()));
        assertEquals(-13, RetrofitClient.create(UserApi.class).detectAccount("slow").blockingFirst().getRet());
    }

    @Test
    public void posterAnswersOnMainThread() throws Exception {
        Object[] got = new Object[2];
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).detectAccount("bob"), r -> {
            got[0] = r;
            got[1] = Looper.myLooper() == Looper.getMainLooper();
        }, t -> got[0] = t);
        // Up to 500 rounds of 10 ms, about 5 s; each round idles the main looper so the answer
        // posted to it is delivered.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(false, ((AccountDetectResult) got[0]).isExists());
        assertEquals(true, got[1]);
    }

    /**
     * Ignores interruption; the handler then just answers earlier.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
