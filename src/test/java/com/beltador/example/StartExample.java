/*
 * Holds helpers shared by the example tests, plus the play run itself. FreshGameApplication clears
 * the SDK's start-once statics before each application start, and Game collects every answer the
 * SDK sends the game. idleUntil turns the main looper and its clock in 20 ms steps until a
 * condition holds; ask, answer and await build on it. play reads device settings from system
 * properties, starts Game, then sends the requests one by one and waits for one new answer after
 * each.
 */
package com.beltador.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.sdk.GameActivity;
import com.beltador.gamelib.sdk.Sdk;
import com.beltador.gamelib.utils.PcActivityManager;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.GameServer;

/**
 * The start example: plays the game under Robolectric. Starts the game-server stand-in on
 * loopback (the settings' SERVER_URL), starts {@link GameApplication} and a {@link GameActivity},
 * waits for the server config, then sends each {@code url json} line of the requests file
 * (system property {@code requests}, default {@link #DEFAULT_REQUESTS}; blank and {@code #} lines
 * are skipped) with {@code callSdkRouterApi}, runs the main looper and prints every answer.
 * <pre>mvn -B test -Dtest=StartExample -Drequests=FILE -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class StartExample {

    static final String DEFAULT_REQUESTS = "src/test/resources/example-requests.txt";
    /**
     * Applies to each request in play; a request with no answer only prints a note and does not
     * fail the run.
     */
    static final long ANSWER_WAIT_MILLIS = 3000;

    /**
     * {@link GameApplication} as a test JVM can start it more than once: Robolectric builds an
     * application for each test in the same class loader, so the SDK's start-once state is cleared.
     */
    public static class FreshGameApplication extends GameApplication {
        @Override
        protected void attachBaseContext(Context base) {
            // The statics are reset before super, since super.attachBaseContext hands this
            // application to Sdk, which would otherwise still see the previous test's state.
            Sdk.baseContextAttached = false;
            Sdk.onCreated = false;
            PcActivityManager.callbacks = null;
            PCSDK.getInstance().onTerminate();
            PCSDK.getInstance().setServerConfig(null);
            super.attachBaseContext(base);
        }
    }

    /**
     * The game's activity: keeps each answer, which GameActivity prints.
     */
    public static class Game extends GameActivity {
        /**
         * Read while polling and appended in sendResultToGame; a copy-on-write list never throws
         * ConcurrentModificationException when an append happens during iteration.
         */
        public final List<String> answers = new CopyOnWriteArrayList<>();

        @Override
        public void sendResultToGame(String message) {
            answers.add(message);
            // super keeps GameActivity's own handling, the printing.
            super.sendResultToGame(message);
        }

        /** Sends the request; returns the data of its first answer. */
        public JSONObject ask(String url, String json) throws InterruptedException {
            // Counts the answers before sending, so earlier answers on the same url are skipped.
            int before = answers.size();
            callSdkRouterApi(url, json);
            return answer(url, before);
        }

        /** The data of the first answer on url after the first skip answers. */
        public JSONObject answer(String url, int skip) throws InterruptedException {
            return answersOn(url, skip, 1).get(0);
        }

        /** The data of the first count answers on url after the first skip answers. */
        public List<JSONObject> answersOn(String url, int skip, int count) throws InterruptedException {
            List<JSONObject> found = new ArrayList<>();
            assertTrue("no answer on " + url, idleUntil(() -> {
                // Rebuilt on each poll, because idleUntil calls this check many times. Example:
                // skip 1, count 1, answer urls [a, b, a] and url a give index 2, not index 0.
                found.clear();
                for (int i = skip; i < answers.size() && found.size() < count; i++) {
                    // Each answer is parsed as a JSON object with url and data keys; an answer
                    // that is not JSON would throw here.
                    JSONObject message = JSON.parseObject(answers.get(i));
                    if (url.equals(message.getString("url"))) {
                        found.add(message.getJSONObject("data"));
                    }
                }
                return found.size() >= count;
            }));
            return found;
        }
    }

    static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer().start(GameServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper (its clock too) until done holds, at most millis of real time.
     */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The deadline is in real time, while each round also moves the looper's own clock by 20
        // ms so delayed posts come due. If done already holds, the method returns true without
        // idling.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** {@link #idleUntil(BooleanSupplier, long)} for at most 10 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        return idleUntil(done, 10_000);
    }

    /** Waits until the latest shown dialog is of type and showing; returns it. */
    public static Dialog await(Class<? extends Dialog> type) throws InterruptedException {
        // Both must hold at once; a dialog of another type shown last, or a matching one already
        // dismissed, keeps the wait going.
        assertTrue(type.getSimpleName(), idleUntil(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void play() throws Exception {
        // the device: permissions the player has granted (-Dgranted=a,b) and a SIM number (-Dsim=...)
        for (String permission : System.getProperty("granted", "").split(",")) {
            if (!permission.isEmpty()) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        PhoneNumberAuthHelper.setSimNumber(System.getProperty("sim"));
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        // Not asserted: a missing config is printed and the requests are still sent.
        boolean config = idleUntil(() -> PCSDK.getInstance().getServerConfig() != null);
        System.out.println("[start] server config " + (config ? "applied" : "not received"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", DEFAULT_REQUESTS)))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String url = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1).trim();
            System.out.println("[request] " + url + " " + json);
            int before = game.answers.size();
            game.callSdkRouterApi(url, json);
            // Any new answer ends the wait, whatever its url.
            if (!idleUntil(() -> game.answers.size() > before, ANSWER_WAIT_MILLIS)) {
                System.out.println("[no answer within " + ANSWER_WAIT_MILLIS + " ms]");
            }
        }
    }
}
