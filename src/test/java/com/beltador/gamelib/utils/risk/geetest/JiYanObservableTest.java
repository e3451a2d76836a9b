/*
 * Runs JiYanObservable against a local GameServer on a free port and checks the event it emits.
 * check() builds and subscribes an observable for an account, then waits until a dialog shows or
 * an event arrives. event() clicks a dialog button when there is a dialog, waits, and requires
 * exactly one event. The server's captcha.freeInits decides whether a check appears at all: by
 * default the first init passes with no dialog, and with 0 a dialog appears in which positive
 * solves the check and negative closes it. The last test covers how JiYanUtil.setParameters fills
 * a builder from a request and then from JSON.
 */
package com.beltador.gamelib.utils.risk.geetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.model.event.JiYanEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import stubserver.GameServer;

/** The captcha against the server stand-in (a check after the free inits); the GT3 stand-in's buttons. */
@RunWith(RobolectricTestRunner.class)
public class JiYanObservableTest {
    /**
     * A thread-safe list is used because idleUntil polls it while the subscriber appends events to
     * it.
     */
    private final List<JiYanEvent> events = new CopyOnWriteArrayList<>();
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // start(0) takes any free port, so RetrofitClient is pointed at the port the server
        // reports, and only after the server has started.
        server = new GameServer().start(0);
        RetrofitClient.init("http://127.0.0.1:" + server.getPort() + "/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AlertDialog check(String account) throws InterruptedException {
        // setHandle(1) and the account are the only builder settings these tests need; events::add
        // collects every emission so event() can require exactly one.
        JiYanObservable.builder(activity).setAccount(account).setHandle(1).build().subscribe(events::add);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private JiYanEvent event(AlertDialog dialog, int button) throws InterruptedException {
        // A null dialog means no check was shown, so nothing is clicked and the method only waits
        // for the event.
        if (dialog != null) dialog.getButton(button).performClick();
        // A condition that is never true makes idleUntil wait until an event arrives, or until
        // about 3 s (300 rounds of 10 ms) have passed.
        idleUntil(() -> false);
        assertEquals(1, events.size());
        return events.get(0);
    }

    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop stops at the first of three things: any event received, done becoming true, or
        // 300 rounds. Each round runs the queued main-looper tasks, then sleeps so background
        // network work can post back. It never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 300 && events.isEmpty() && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void firstInitPassesWithoutCheck() throws Exception {
        // With the default freeInits the first init needs no check: no dialog appears, and ret is
        // 0.
        assertNull(check("p@x"));
        assertEquals(0, event(null, 0).getRet());
    }

    @Test
    public void solvedCheckIsVerified() throws Exception {
        // Setting freeInits to 0 leaves no free inits, so the server asks for a check and a dialog
        // appears.
        server.captcha.freeInits = 0;
        JiYanEvent event = event(check("p@x"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, event.getRet());
        assertEquals("success", event.getMsg());
    }

    @Test
    public void closedCheckFails() throws Exception {
        server.captcha.freeInits = 0;
        JiYanEvent event = event(check("p@x"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1, event.getRet());
        // The message counts closes; after the first one it reads num=1.
        assertEquals("closed, num=1", event.getMsg());
    }

    @Test
    public void parametersComeFromRequestOrJson() {
        Request request = new Request.Builder().url("http://h/x?NID=7")
                .post(new FormBody.Builder().add("Email", "e@x").add("phone", "138").build()).build();
        JiYanObservable.Builder builder = JiYanUtil.setParameters(JiYanObservable.builder(activity), request);
        // The JSON call runs after the request call on the same builder. NID=7 comes from the
        // query string, the JSON's account ends up as the account, and the JSON's null phone
        // leaves the form's "138" in place.
        JiYanUtil.setParameters(builder, "{\"account\":\"acc\",\"phone\":null}");
        assertEquals("7", builder.nid);
        assertEquals("acc", builder.account);
        assertEquals("138", builder.phone);
    }
}
