/*
 * Sends tlog records to a GameServer started per test on a free port, with send_tlog_url pointed
 * at it, and reads rows back through server.tlog.await, which gives null when its wait runs out.
 * TlogDispatcher.INSTANCE.held holds the records not yet sent; tests clear it first and poll it to
 * see when an upload was given up. Switching between DEAD_URL and the live url makes uploads fail,
 * and checkCachedLog then retries the cached ones.
 */
package com.zy.wqmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.echotracker.DataTracker;
import com.beltador.gamelib.echotracker.ETInitializer;
import com.beltador.gamelib.model.bean.ConfigResult;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.utils.RetrofitClientManager;
import com.beltador.gamelib.utils.tlog.secure.AES256_CBC_PKCS7Padding;
import com.beltador.gamelib.utils.tlog.secure.AES_CBC_PKCS7Padding;
import com.beltador.gamelib.utils.tlog.secure.EnDecrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;

/**
 * The tlog pipeline against the server stand-in (on a free port, named by send_tlog_url), and the ids.
 */
@RunWith(RobolectricTestRunner.class)
public class TlogPipelineTest {

    /**
     * No listener is expected on loopback port 1, so every upload here fails and cached records
     * stay held.
     */
    static final String DEAD_URL = "http://127.0.0.1:1/tlog";
    static final TlogEvent QOS_JSON = new TlogEvents.QosJsonEvent("qos_json"); // always ready

    private GameServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        TlogDispatcher.INSTANCE.held.clear(); // records of earlier test classes in this JVM
        server = new GameServer().start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/tlog";
        // Every test starts with the SDK's application, preferences and HTTP client set up, and
        // with the config on this server with qostlog on.
        Application app = RuntimeEnvironment.getApplication();
        PCSDK.getInstance().setApplication(app);
        PCPrefer.initialize(app);
        RetrofitClientManager.setupRetrofitClient(app);
        config(url, "\"qostlog\":1");
    }

    @After
    public void tearDown() {
        PCSDK.getInstance().setServerConfig(null);
        server.stop();
    }

    /**
     * extra is one or more raw JSON members without braces, placed after send_tlog_url.
     */
    static void config(String tlogUrl, String extra) {
        PCSDK.getInstance().setServerConfig(JSON.parseObject(
                "{\"send_tlog_url\":\"" + tlogUrl + "\"," + extra + "}", ServerConfig.class));
    }

    /**
     * cache decides whether a record whose upload failed stays held for checkCachedLog; kind
     * decides which limit and switch apply.
     */
    static void report(String name, TlogEvent kind, boolean cache) {
        new TLogRecord.Builder(name).setParameter("score", 42).cache(cache).setCacheType(kind).create().reportTLog();
    }

    /**
     * Waits until the dispatcher holds no record matching (uploads run on its own thread).
     */
    static void awaitNotHeld(java.util.function.Predicate<TLogRecord> matching) throws InterruptedException {
        // Gives up after 250 tries of 20 ms, about 5 s, without failing; the caller's asserts then
        // decide the result.
        for (int i = 0; i < 250 && TlogDispatcher.INSTANCE.held.stream().anyMatch(matching); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void recordReachesServerEncryptedAndDecryptsThere() throws Exception {
        report("h5Reach", QOS_JSON, false);

        String row = server.tlog.await("h5Reach", 5000);
        assertNotNull(row);
        assertEquals(42, JSON.parseObject(row).getIntValue("score"));
        assertEquals("qos_json", JSON.parseObject(row).getString("eventType"));
    }

    @Test
    public void dataTrackerTakesTheTlogRouteUntilEchoTrackerIsOn() throws Exception {
        PCSDK.getInstance().initCallback(0, "ok"); // the SDK's init is done: common records go out
        DataTracker.track("h5Legacy", "{\"level\":1}");
        String legacy = server.tlog.await("h5Legacy", 10_000);
        assertNotNull(legacy);
        // Only rows from the tlog route carry dtEventTime.
        assertTrue(legacy.contains("dtEventTime"));

        // the config enables EchoTracker (trackEnabled defaults to 1): started as the SDK does
        ETInitializer.onAppCreate(RuntimeEnvironment.getApplication());
        ETInitializer.init();
        // EchoTracker gets the same live url, so its rows also reach server.tlog.
        ETInitializer.updateServerUrl(JSON.parseObject(
                "{\"ret\":0,\"config\":{\"send_tlog_url\":\"" + url + "\"}}", ConfigResult.class));
        DataTracker.track("h5Echo", "{\"level\":2}");
        String row = server.tlog.await("h5Echo", 10_000);
        assertNotNull(row);
        // vGameAppid without dtEventTime shows that the row came through EchoTracker.
        assertTrue(row.contains("vGameAppid"));
        assertFalse(row.contains("dtEventTime"));
    }

    @Test
    public void cachedRecordIsSentByCheckCachedLog() throws Exception {
        // Both records below fail to upload to the dead url; only h5Cached stays held.
        config(DEAD_URL, "\"qostlog\":1");
        report("h5Cached", QOS_JSON, true);
        report("h5NotCached", QOS_JSON, false);
        awaitNotHeld(r -> "h5NotCached".equals(r.eventName)); // its upload failed: dropped

        config(url, "\"qostlog\":1");
        // Resends the held cached records, now to the live url.
        TLogRecord.checkCachedLog();

        assertNotNull(server.tlog.await("h5Cached", 5000));
        assertNull(server.tlog.await("h5NotCached", 300));
    }

    @Test
    public void disabledOrOverLimitRecordIsNotSent() throws Exception {
        // Waits out any QOS_JSON records still held, so they do not count toward the limit of 1
        // set below.
        awaitNotHeld(r -> r.type.equals(QOS_JSON));
        config(url, "\"qostlog\":0");
        // qostlog 0 gives qos a limit of 0, so this record never goes out even though cache is
        // true.
        report("h5Disabled", TlogEvents.qos, true);
        // a kind holding its limit (1) drops the next record
        config(DEAD_URL, "\"qostlog\":1,\"qostlog_cache_count\":1");
        // With the dead url, h5Kept fails and is held, which fills the limit of 1, so h5Over is
        // dropped.
        report("h5Kept", QOS_JSON, true);
        report("h5Over", QOS_JSON, true);

        config(url, "\"qostlog\":1,\"qostlog_cache_count\":1");
        TLogRecord.checkCachedLog();
        assertNotNull(server.tlog.await("h5Kept", 5000));
        report("h5Control", QOS_JSON, false); // goes out after anything still queued
        assertNotNull(server.tlog.await("h5Control", 5000));
        // A wait of 0 only looks at rows already in; since h5Control has arrived, anything queued
        // before it would be there too.
        assertNull(server.tlog.await("h5Over", 0));
        assertNull(server.tlog.await("h5Disabled", 0));
    }

    @Test
    public void tlogEventLimits() {
        // With no config, importance is unlimited and sdkRouter and qos take 1000.
        PCSDK.getInstance().setServerConfig(null);
        assertEquals(Integer.MAX_VALUE, TlogEvents.importance.getLimit());
        assertEquals(1000, TlogEvent.sdkRouter.getLimit());
        assertEquals(1000, TlogEvents.qos.getLimit());
        config(url, "\"qostlog\":0,\"qostlog_cache_count\":200");
        assertEquals(0, TlogEvents.qos.getLimit());
        assertFalse(TlogEvents.qos.isEnabled());
        // qostlog switches only qos; QOS_JSON keeps the cache count as its limit.
        assertEquals(200, QOS_JSON.getLimit());
        config(url, "\"qostlog\":1,\"qostlog_cache_count\":200");
        assertEquals(200, TlogEvents.qos.getLimit());
    }

    @Test
    public void deviceIdProviderInitStoresAnId() {
        // Clears both the cached and the stored id, so init must make and store a new one.
        DeviceIdProvider.cachedId = null;
        PCPrefer.setString(PCPrefer.TLOG_DEVICEID, null);

        DeviceIdProvider.init();

        String saved = PCPrefer.getString(PCPrefer.TLOG_DEVICEID, null);
        assertNotNull(saved);
        assertEquals(saved, DeviceIdProvider.getId());
    }

    @Test
    public void channelAndCampIdsComeFromSettings() {
        // Cleared so that getId reads the settings again instead of an earlier cached value.
        ChannelIdProvider.cachedId = null;
        CampIdProvider.cachedId = null;
        assertEquals("demo_channel", ChannelIdProvider.getId());
        assertEquals("1001", CampIdProvider.getId());
    }

    @Test
    public void aesHelpersRoundTrip() {
        String key = "pcsdkDemoTlogKey0123456789abcdef";
        for (EnDecrypt aes : new EnDecrypt[]{new AES256_CBC_PKCS7Padding(), new AES_CBC_PKCS7Padding()}) {
            String sealed = aes.encrypt("{\"eventName\":\"x\"}", key);
            assertNotEquals("{\"eventName\":\"x\"}", sealed);
            // the same line sealed twice does not read the same
            assertNotEquals(sealed, aes.encrypt("{\"eventName\":\"x\"}", key));
            assertEquals("{\"eventName\":\"x\"}", aes.decrypt(sealed, key));
            // A wrong key must give back something other than the plaintext, not throw.
            assertNotEquals("{\"eventName\":\"x\"}", aes.decrypt(sealed, "another-key"));
        }
    }
}
