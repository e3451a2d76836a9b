/*
 * Calls helper utilities from a GameActivity under Robolectric, with a local GameServer behind
 * RetrofitClient. setUp registers an output stream for the first MediaStore image row so bytes
 * written by saveImage can be read back. It also serves /img.png from the PNG constant, so saving
 * a URL downloads real image bytes. save runs FileUtil.saveImage, clicks through the permission
 * dialog and answers the system request when asked to, then polls the main looper until a callback
 * lands in results. The other tests are single calls: Jwt parsing and renewal, LanguageUtils,
 * device ids, GameUtil flags and Functional proxies.
 */
package com.beltador.gamelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.exception.FormatException;
import com.beltador.gamelib.model.bean.GameData;
import com.beltador.gamelib.model.bean.RenewResult;
import com.beltador.gamelib.permission.ComplianceRouteTest;
import com.beltador.gamelib.sdk.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.CaptchaHandler;
import stubserver.GameServer;

/** The game's direct helper calls: Jwt, saveImage, language, device ids, game data, proxies. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The success callback reports this Uri as picPath, and the stream registered for it receives
     * the written bytes.
     */
    static final String IMAGE_1 = "content://media/external/images/media/1"; // the first row inserted
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
    /**
     * In seconds, the unit of a JWT exp claim.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * Save callbacks may arrive from worker threads while the test thread reads the list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private GameActivity activity;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        ComplianceRouteTest.initSdk();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Writes to IMAGE_1 through the content resolver land in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(IMAGE_1), saved);
        // Port 0 takes a free port; the handler sends the decoded bytes with their exact length.
        server = new GameServer().start(0).handle("/img.png", exchange -> {
            byte[] png = Base64.decode(PNG, Base64.DEFAULT);
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        });
        // Points Jwt renewal at the local server.
        RetrofitClient.init("http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String token(long exp) {
        // The claims carry sub u1, so the renewal test can check that the subject survives in the
        // new token.
        return CaptchaHandler.jwt(new JSONObject().fluentPut("sub", "u1").fluentPut("exp", exp));
    }

    @Test
    public void jwtPartsAreBase64url() {
        // The payload uses '_' and '-', which only base64url has, so this proves the parts are
        // decoded as base64url into JSON text.
        Jwt jwt = Jwt.parse("eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiI_Pz4-fn4ifQ.c2ln"); // '_', '-'
        assertEquals("{\"alg\":\"HS256\"}", jwt.head);
        assertEquals("{\"sub\":\"??>>~~\"}", jwt.payload);
    }

    @Test
    public void refreshTokenIsKeptRenewedNearExpiryOrRefused() {
        // 400 hours ahead is far from expiry, and the same token comes back.
        String far = token(now + 400 * 3600);
        assertEquals(far, Jwt.upgradeRefreshToken(far).blockingFirst().getRefreshToken());
        // One hour left counts as near expiry: the server issues a new token with ret 0, the same
        // subject and an exp more than 29 days ahead.
        String near = token(now + 3600);
        RenewResult renewed = Jwt.upgradeRefreshToken(near).blockingFirst();
        assertEquals(0, renewed.getRet());
        assertNotEquals(near, renewed.getRefreshToken());
        JSONObject claims = JSON.parseObject(Jwt.parse(renewed.getRefreshToken()).payload);
        assertEquals("u1", claims.getString("sub"));
        assertTrue(claims.getLongValue("exp") > now + 29 * 24 * 3600);
        // A malformed token errors the Observable with FormatException instead of throwing at the
        // call.
        Jwt.upgradeRefreshToken("not.a-jwt").test().assertError(FormatException.class);
    }

    /** grant null: already granted; else "sure" in the dialog, then the system answers grant. */
    private String save(String data, Integer grant) throws InterruptedException {
        // Both callbacks append one string, so the whole outcome compares as a single list text.
        FileUtil.saveImage(activity, data, new FileUtil.SaveFileCallback() {
            public void onSuccess(Context context, String picPath) {
                results.add("ok " + picPath);
            }

            public void onFailed(Context context, Throwable e) {
                results.add("failed " + e.getMessage());
            }
        });
        // Lets saveImage show its dialog or start its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        // grant null means the permission is already granted; otherwise the positive dialog button
        // leads to a system request answered with grant (0 granted, -1 denied).
        if (grant != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            ComplianceRouteTest.answer(activity, request.requestCode, request.requestedPermissions, grant);
        }
        // Up to 500 rounds of 10 ms, about 5 s, because the URL path downloads off the main
        // thread; each round idles the looper so posted callbacks run.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return String.valueOf(results);
    }

    @Test
    public void grantedBase64IsSavedAsJpeg() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("[ok " + IMAGE_1 + "]", save("data:image/png;base64," + PNG, null));
        byte[] jpeg = saved.toByteArray();
        // 0xFF 0xD8 starts every JPEG, so the PNG data URL was re-encoded, not copied as is.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    @Test
    public void askedAndGrantedUrlIsLoadedByGlide() throws Exception {
        // The system answers PERMISSION_GRANTED and Glide fetches the image from the local server.
        assertEquals("[ok " + IMAGE_1 + "]", save("http://127.0.0.1:" + server.getPort() + "/img.png", 0));
    }

    @Test
    public void refusedPermissionFails() throws Exception {
        // A denied request fails with the message "permission rejected".
        assertEquals("[failed permission rejected]", save("http://127.0.0.1/img.png", -1));
    }

    @Test
    public void languageIsAppliedStoredAndReapplied() {
        // Sets Japanese, which getLocale then reports.
        LanguageUtils.setLanguage(activity, LanguageUtils.LOCAL_JAPAN, false);
        assertEquals(Locale.JAPAN, LanguageUtils.getLocale());
        // The two-argument form applies "ko" to the activity's configuration.
        LanguageUtils.setLanguage(activity, "ko");
        assertEquals(new Locale("ko"), activity.getResources().getConfiguration().getLocales().get(0));
        // The boolean-only form reapplies the stored language; Japanese comes back, so the "ko"
        // call did not replace the stored choice.
        LanguageUtils.setLanguage(activity, false);
        assertEquals(Locale.JAPAN, activity.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void deviceIdIsTheMd5OfAndroidIdAndSerialAndIsKept() throws Exception {
        String[] ids = new String[2];
        // The second call must return the same id as the first.
        Thread thread = new Thread(() -> { // the advertising id is not read on the main thread
            ids[0] = DeviceInfoUtils.getUUID(activity);
            ids[1] = DeviceInfoUtils.getUUID(activity);
        });
        thread.start();
        thread.join();
        // The expected id is androidId + "_" + serial, MD5-hashed and upper-cased.
        String id = DeviceInfoUtils.getAndroidId(activity) + "_" + DeviceInfoUtils.getSerial(activity);
        assertEquals(EncryptUtils.md5(id).toUpperCase(), ids[0]);
        assertEquals(ids[0], ids[1]);
        // md5 returns lowercase hex, which is why getUUID is compared with the upper-cased form.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtils.md5("abc"));
    }

    @Test
    public void gameDataSetsTheCopyFlag() {
        GameData data = new GameData();
        data.roleId = "r1";
        // dataType 6 sets FLAG_ENTER_COPY in GameUtil's static flag; 7 clears it and reports
        // USER_LOGOUT. The state is static, so later tests see it.
        data.dataType = 6;
        GameUtil.getInstance().setGameData(data);
        assertTrue((GameUtil.flag.get() & GameUtil.FLAG_ENTER_COPY) != 0);
        assertEquals("r1", GameUtil.getInstance().getRoleId());
        data.dataType = 7;
        GameUtil.getInstance().setGameData(data);
        assertEquals(0, GameUtil.flag.get() & GameUtil.FLAG_ENTER_COPY);
        assertEquals(GameUtil.USER_LOGOUT, GameUtil.isLogout());
    }

    @Test
    public void functionalProxiesPostToMainOrDoNothing() {
        List<String> calls = new ArrayList<>();
        // The proxy posts each call to the main looper, so run returns before the Runnable runs.
        Runnable main = Functional.main((Runnable) () -> calls.add("run"), Runnable.class);
        main.run();
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[run]", calls.toString());
        // With a null target, calls do nothing and return the default, 0 for compare.
        Comparator<String> none = Functional.noNPE(null, Comparator.class);
        assertEquals(0, none.compare("a", "b"));

        // a wrapped listener is found again by reference, and removed
        List<Runnable> registry = new ArrayList<>(List.of(main));
        // remove uses equals, so the proxy must equal itself by reference.
        assertTrue(registry.remove(main));
        // Idling again shows the equals call ran at once and posted no extra run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[run]", calls.toString());
    }
}
