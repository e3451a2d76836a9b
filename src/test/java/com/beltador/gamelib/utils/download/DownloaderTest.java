/*
 * Runs Downloader, FailedTasksManager and DownloadService against a local HttpServer. The server
 * sends SIZE seeded random bytes, honours a Range header and stalls halfway on /slow. Each test
 * sends commands under a key and reads the JSON messages the PCSDK listener receives; next waits
 * for the first unread message whose url equals that key and returns its data. setUp clears
 * FileDownloaderWrapper's static instance by reflection before Downloader.init, so every test gets
 * a new engine registered on this application, and it makes Wi-Fi the active network. The tests
 * cover progress, batch order, Wi-Fi-only waiting, pause and resume by range, deletion, argument
 * errors and the service notification.
 */
package com.beltador.gamelib.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.PcActivityManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Large enough to produce several running answers; /slow splits it into halves of 100 000
     * bytes.
     */
    private static final int SIZE = 200_000;
    private final byte[] bytes = new byte[SIZE];
    /**
     * The listener is called from download threads; next locks this list while it iterates.
     */
    private final List<JSONObject> answers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each request's Range header as text, "null" when it is absent; the pause test expects
     * exactly two entries.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds /slow after its first half until it is counted down; tearDown always does this so no
     * server thread stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same content every run; files are compared byte for byte.
        new Random(7).nextBytes(bytes);
        app = RuntimeEnvironment.getApplication();
        dir = app.getCacheDir();
        PCSDK.getInstance().setApplication(app);
        PCSDK.getInstance().setListener(message -> answers.add(JSON.parseObject(message)));
        // "/slow" sends half, then waits for the gate; a Range request gets the rest at once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Removing non-digits turns "bytes=100000-" into 100000; only an open-ended single
            // range is handled.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A ranged reply is 206 with the remaining SIZE - from bytes as its length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null && exchange.getRequestURI().getPath().equals("/slow")) {
                    out.write(bytes, 0, SIZE / 2);
                    out.flush();
                    // Waits at most 10 s; afterwards from = SIZE / 2, so the second half follows
                    // the first in the same response.
                    gate.await(10, TimeUnit.SECONDS);
                    from = SIZE / 2;
                }
                out.write(bytes, from, SIZE - from);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        // A cached pool lets the resuming Range request be served while a stalled /slow still
        // holds its thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // a fresh engine (its tasks and its network receiver) on this test's application
        Field instance = FileDownloaderWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Downloader.init(app);
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFileAnswersProgressThenTheFile() throws Exception {
        File dest = new File(dir, "one.bin");
        Downloader.downloadFile("k", item("one", "/one", dest));
        JSONObject answer = next("k");
        int running = 0;
        // Consumes running answers until a final status; more than one running answer is required.
        while (answer.getIntValue("status") == DownloadResult.STATUS_RUNNING) {
            running++;
            answer = next("k");
        }
        assertTrue(running > 1);
        assertEquals(DownloadResult.STATUS_COMPLETE, answer.getIntValue("status"));
        assertEquals(100, answer.getIntValue("progress"));
        assertEquals(SIZE, answer.getIntValue("filesize"));
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void downloadFilesAnswersAllInOrderOverMobile() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        File a = new File(dir, "a.bin");
        File b = new File(dir, "b.bin");
        // mobileNetwork "1" allows the batch over mobile data; each answer holds the whole list in
        // input order, read until both entries have status 3.
        Downloader.downloadFiles("ks", "{\"mobileNetwork\":\"1\",\"list\":[" + item("a", "/a", a) + "," + item("b", "/b", b) + "]}");
        JSONArray list;
        do {
            list = next("ks").getJSONArray("list");
        } while (list.getJSONObject(0).getIntValue("status") != 3 || list.getJSONObject(1).getIntValue("status") != 3);
        assertEquals("a", list.getJSONObject(0).getString("id"));
        assertEquals("b", list.getJSONObject(1).getString("id"));
        assertArrayEquals(bytes, Files.readAllBytes(b.toPath()));
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifi() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        File dest = new File(dir, "w.bin");
        Downloader.downloadFile("w", item("w", "/w", dest));
        // With no mobileNetwork the item is Wi-Fi only: over mobile it answers paused at once, is
        // parked in the required-Wi-Fi list after about 2 s, and no file is made.
        assertEquals(DownloadResult.STATUS_PAUSED, next("w").getIntValue("status"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(FailedTasksManager.contains(FailedTasksManager.failedDownloadListOfRequiredWifi, "w"));
        assertFalse(dest.exists());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast reaches the receiver set up by init, which resumes parked
        // tasks; the looper is idled, then run 3 s further for delayed work.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // the resumed run answers the game under its key
        JSONObject answer;
        do {
            answer = next("w");
        } while (answer.getIntValue("status") == DownloadResult.STATUS_RUNNING);
        assertEquals(DownloadResult.STATUS_COMPLETE, answer.getIntValue("status"));
        assertEquals(100, answer.getIntValue("progress"));
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void pauseResumeQueryDelete() throws Exception {
        File dest = new File(dir, "slow.bin");
        // /slow stalls halfway; answers are read until at least half is downloaded.
        Downloader.downloadFile("d", item("p", "/slow", dest));
        JSONObject answer;
        do {
            answer = next("d");
        } while (answer.getLongValue("downloadedsize") < SIZE / 2);
        // Pause answers one entry per id in input order: p is paused and the unknown id is
        // NOT_FOUND; the download key d also gets a paused answer.
        Downloader.pause("pause", "{\"list\":[\"p\",\"nobody\"]}");
        JSONArray list = next("pause").getJSONArray("list");
        assertEquals(DownloadResult.STATUS_PAUSED, list.getJSONObject(0).getIntValue("status"));
        assertEquals(DownloadResult.STATUS_NOT_FOUND, list.getJSONObject(1).getIntValue("status"));
        assertEquals(DownloadResult.STATUS_PAUSED, next("d").getIntValue("status"));

        // The same id and dest again resume the task, so the server sees just two requests: a
        // plain one and a range from 100000.
        Downloader.downloadFile("d", item("p", "/slow", dest));
        do {
            answer = next("d");
        } while (answer.getIntValue("status") == DownloadResult.STATUS_RUNNING);
        assertEquals(DownloadResult.STATUS_COMPLETE, answer.getIntValue("status"));
        assertEquals(Arrays.asList("null", "bytes=" + SIZE / 2 + "-"), ranges);
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));

        // Delete removes the file, and a later query still reports DELETED.
        Downloader.delete("del", "{\"list\":[\"p\"]}");
        assertEquals(DownloadResult.STATUS_DELETED, next("del").getJSONArray("list").getJSONObject(0).getIntValue("status"));
        assertFalse(dest.exists());
        Downloader.queryFile("q", "{\"id\":\"p\"}");
        assertEquals(DownloadResult.STATUS_DELETED, next("q").getIntValue("status"));
    }

    @Test
    public void badArgumentsAnswerMinus4() throws Exception {
        String x = item("x", "/x", new File(dir, "x.bin"));
        // An empty id answers "params error".
        Downloader.downloadFile("e", "{\"id\":\"\",\"url\":\"u\",\"dest\":\"d\"}");
        assertEquals("params error", next("e").getString("msg"));
        // Inserts mobileNetwork 2 before the closing brace; a single item refuses that value.
        Downloader.downloadFile("e", x.replace("}", ",\"mobileNetwork\":2}"));
        assertEquals("unsupported mobileNetwork:2", next("e").getString("msg"));
        // In a batch an unsupported mobileNetwork answers an empty list instead of a message.
        Downloader.downloadFiles("e", "{\"mobileNetwork\":\"3\",\"list\":[" + x + "]}");
        assertEquals("[]", next("e").getString("list"));
        Downloader.queryFile("e", "{\"id\":\"\"}");
        assertEquals("id is null", next("e").getString("msg"));
        Downloader.delete("e", "{\"list\":[]}");
        JSONObject answer = next("e");
        assertEquals("list is null", answer.getString("msg"));
        // Argument errors answer ret -4.
        assertEquals(-4, answer.getIntValue("ret"));
    }

    @Test
    public void serviceNotificationIsPostedUpdatedAndCleared() throws Exception {
        // the notifications open the game's launcher activity
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Makes the launcher intent resolve, so the notification can be given a content intent.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = app.getPackageName();
        game.activityInfo.name = "Game";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, game);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // These calls only start the service; runService then delivers the next started intent,
        // and notification 1001 shows the downloading title and progress.
        DownloadService.notify("n", "{\"title\":\"Done\",\"downloadingTitle\":\"Loading\"}");
        DownloadService.notifyTest("n", "{\"progress\":30}");
        runService();
        Notification shown = notifications.getNotification(1001);
        assertEquals("Loading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(30, shown.extras.getInt(Notification.EXTRA_PROGRESS));

        // polled each second; with no activity the app is in the background, so it is shown
        PcActivityManager.activeCount.set(0); // activities of earlier tests in this JVM
        // Polled each second; the callback reports 100, so the notification switches to the
        // finished title.
        DownloadService.registerDownloadCallback(() -> 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        runService();
        assertEquals("Done", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE));

        // Clearing removes notification 1001.
        DownloadService.clearNotification("n", "{}");
        runService();
        assertNull(notifications.getNotification(1001));
        // Each of the three commands under "n" is answered with ret 0.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, next("n").getIntValue("ret"));
        }
    }

    private void runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Creates the service and delivers the intent with flags 0 and startId 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private String item(String id, String path, File dest) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // The port the server bound at setUp.
        json.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        json.put("dest", dest.getAbsolutePath());
        return json.toJSONString();
    }

    /** The first answer under key not taken yet, waiting up to 10 s. */
    private JSONObject next(String key) throws InterruptedException {
        // 100 rounds of 100 ms give 10 s; answers under other keys stay queued.
        for (int i = 0; i < 100; i++) {
            synchronized (answers) {
                for (Iterator<JSONObject> it = answers.iterator(); it.hasNext(); ) {
                    JSONObject message = it.next();
                    // Each listener message carries its key in "url" and its payload in "data".
                    if (key.equals(message.getString("url"))) {
                        it.remove();
                        return message.getJSONObject("data");
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no answer under " + key);
    }

    private void setNetwork(int type) {
        // A connected, available network of the given type becomes the active one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
