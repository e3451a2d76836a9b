/*
 * Covers real-name verification, anti-addiction reporting and guest binding through a
 * StartExample.Game activity and a GameServer shared by the whole class. setUp turns manual review
 * off, clears the SIM number and stored auth, builds a fresh game and inits the SDK. submit()
 * fills the real-name form and returns whatever toast results. guestLogin() logs in a guest
 * carried over from stored preferences and stops at GuestTipsDialog, and bind() binds a phone with
 * the code the server issues. Answers are read from game.answers by URL and index, and count()
 * tells how many answers a route has had.
 */
package com.beltador.pcsdktp;

import static com.beltador.example.StartExample.await;
import static com.beltador.example.StartExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.example.StartExample;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.GameData;
import com.beltador.gamelib.utils.GameUtil;
import com.beltador.pcsdktp.paperlogin.dialog.AuthenticateDialog;
import com.beltador.pcsdktp.paperlogin.dialog.CheckLoginNotifyDialog;
import com.beltador.pcsdktp.paperlogin.dialog.GuestBindApiDialog;
import com.beltador.pcsdktp.paperlogin.dialog.GuestBindDialog;
import com.beltador.pcsdktp.paperlogin.dialog.GuestTipsDialog;
import com.beltador.pcsdktp.paperlogin.dialog.LocalAccountDialog;
import com.beltador.pcsdktp.paperlogin.dialog.RealNameVerifyDialog;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.GameServer;

/**
 * Real-name, anti-addiction and guest binding as the game and the player meet them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class RealNameRoutesTest {

    private static final String LOGIN = "papersdk://api/account/youth/login";
    private static final String REALNAME = "papersdk://api/account/bind/realname/ui";
    private static final String BIND = "papersdk://api/account/bind/guest/ui";
    /**
     * ID numbers the server treats as belonging to an adult and to a minor.
     */
    private static final String ADULT = "110101199003071233", MINOR = "11010120150307123X";
    private static GameServer server;
    private StartExample.Game game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer().start(GameServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // A test turns manual review on, and the server is shared, so it is switched back off
        // before every test.
        server.realName.manualReview = false;
        PhoneNumberAuthHelper.setSimNumber(null);
        PCUser.getInstance().setAuthLoginData(null);
        game = Robolectric.buildActivity(StartExample.Game.class).setup().get();
        game.ask(PCSDK.INIT_URL, "{}");
    }

    @Test
    public void realNameRouteRefusesReviewsAndApproves() throws Exception {
        // Without a login the real-name route refuses at once with ret -1.
        assertEquals(-1, game.ask(REALNAME, "{}").getIntValue("ret"));
        PhoneNumberAuthHelper.setSimNumber("13700137000");
        // With a SIM set, the automatic phone login logs in directly, so the real-name route can
        // open its form.
        assertEquals(0, game.ask("papersdk://api/account/youth/phone/automatic/login", "{}").getIntValue("ret"));
        game.callSdkRouterApi(REALNAME, "{\"content\":\"请实名\"}");
        int before = game.answers.size();
        // Closing the form answers the route with ret -2.
        await(RealNameVerifyDialog.class).findViewById(R.id.close_rl).performClick();
        assertEquals(-2, game.answer(REALNAME, before).getIntValue("ret"));

        game.callSdkRouterApi(REALNAME, "{\"content\":\"请实名\"}");
        Dialog form = await(RealNameVerifyDialog.class);
        // The three submits below show three refusals: an empty name, an ID refused on the client
        // as incorrect, and an ID the server fails to verify.
        assertEquals("请输入姓名", submit(form, "", ADULT));
        assertEquals("请输入正确的身份证号", submit(form, "张三", "110101199003071234"));
        assertEquals("身份核验失败，请重新核对身份信息", submit(form, "张三", "110101199013321232"));
        // With manual review on, a valid submit leads to AuthenticateDialog rather than a route
        // answer.
        server.realName.manualReview = true;
        submit(form, "张三", ADULT);
        Dialog review = await(AuthenticateDialog.class);
        review.findViewById(R.id.retry_rl).performClick();
        // Retrying while the review is pending only shows the refreshed toast, and the dialog
        // shows the name masked after its first character.
        assertTrue(idleUntil(() -> "已刷新".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("张*", ((TextView) review.findViewById(R.id.real_name_tv)).getText().toString());
        // Once the server approves ADULT, the next retry answers the route with authstatus 3.
        server.realName.review(ADULT, true);
        before = game.answers.size();
        review.findViewById(R.id.retry_rl).performClick();
        assertEquals(3, game.answer(REALNAME, before).getIntValue("authstatus"));
        // Asking again after verification answers -102 instead of opening the form.
        assertEquals(-102, game.ask(REALNAME, "{}").getIntValue("ret"));
    }

    @Test
    public void loginAnswersOnlyAfterRealName() throws Exception {
        PhoneNumberAuthHelper.setSimNumber("13600136000");
        game.callSdkRouterApi(LOGIN, "{}");
        Dialog form = await(RealNameVerifyDialog.class);
        // The login answer is held back while the real-name form is open.
        assertEquals(0, count(LOGIN));
        submit(form, "李四", ADULT);
        assertEquals("13600136000", game.answer(LOGIN, 0).getString("phone"));
        // the form was opened for the phone: the login is reported as a phone account's
        String row = server.tlog.await("login_success", 5000);
        // The log row has its quotes escaped, so the match includes the backslash before the
        // quote.
        assertTrue(row, row.contains("accountType\\\":1"));

        // logging out in game still reports the last online time for this account
        String url = "papersdk://api/account/antiaddiction";
        int before = game.answers.size();
        // Setting game data of type 3 sends an anti-addiction answer, which is read here only to
        // move the index past it.
        GameUtil.getInstance().setGameData(data(3));
        game.answer(url, before);
        before = game.answers.size();
        game.callSdkRouterApi("papersdk://api/account/logout", "{}");
        // Logout sends another anti-addiction answer, and it reports ret 0.
        assertEquals(0, game.answer(url, before).getIntValue("ret"));
    }

    @Test
    public void minorOutOfTimeIsRefusedAndSwitchesAccount() throws Exception {
        // With minorSeconds 0 a minor has no play time left, so login is refused after
        // verification.
        server.realName.minorSeconds = 0;
        PhoneNumberAuthHelper.setSimNumber("13500135000");
        game.callSdkRouterApi(LOGIN, "{}");
        submit(await(RealNameVerifyDialog.class), "王五", MINOR);
        Dialog refused = await(CheckLoginNotifyDialog.class);
        assertTrue(((TextView) refused.findViewById(R.id.check_login_tips)).getText().toString().contains("未成年人"));
        // Switching account goes back to the local account list with no auth set, and LOGIN is
        // never answered.
        refused.findViewById(R.id.switch_account).performClick();
        await(LocalAccountDialog.class);
        assertNull(PCUser.getInstance().getAuth());
        assertEquals(0, count(LOGIN));
    }

    @Test
    public void onlineTimeIsReportedWhilePlaying() throws Exception {
        // The minor gets 60 seconds of play time.
        server.realName.minorSeconds = 60;
        PhoneNumberAuthHelper.setSimNumber("13400134000");
        game.callSdkRouterApi(LOGIN, "{}");
        submit(await(RealNameVerifyDialog.class), "赵六", MINOR);
        game.answer(LOGIN, 0);
        String url = "papersdk://api/account/antiaddiction";
        int before = game.answers.size();
        GameUtil.getInstance().setGameData(data(3));
        // The first report, with type 3 game data, still allows play.
        assertEquals(0, game.answer(url, before).getIntValue("loginban"));
        // Virtual time runs past the 60 seconds, so the next report, with type 5 game data,
        // answers loginban 1 with a minors' message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        before = game.answers.size();
        GameUtil.getInstance().setGameData(data(5));
        JSONObject banned = game.answer(url, before);
        assertEquals(1, banned.getIntValue("loginban"));
        assertTrue(banned.getString("msg").contains("未成年人"));
    }

    @Test
    public void guestBindRoute() throws Exception {
        // Without a login the bind route refuses with ret -1.
        assertEquals(-1, game.ask(BIND, "{}").getIntValue("ret"));
        // Continuing as a guest answers LOGIN with isguest 1.
        guestLogin("guest1").findViewById(R.id.continue_tv).performClick();
        assertEquals(1, game.answer(LOGIN, 0).getIntValue("isguest"));
        game.callSdkRouterApi(BIND, "{\"source\":\"game\"}");
        // This number is registered before the code is requested, so the server refuses it with a
        // toast saying the account already has a login record in this game.
        server.accounts.addAccount("13300133000", "pwd");
        Dialog dialog = await(GuestBindApiDialog.class);
        ((EditText) dialog.findViewById(R.id.phone_number_et)).setText("13300133000");
        dialog.findViewById(R.id.get_code_tv).performClick();
        assertTrue(idleUntil(() -> "此账号在本游戏已有登录记录，请更换其他账号".equals(ShadowToast.getTextOfLatestToast())));
        int before = game.answers.size();
        bind(dialog, "13300133001");
        // Binding an unused number answers the route with ret 0 and an empty msg.
        assertEquals(new JSONObject().fluentPut("ret", 0).fluentPut("msg", ""), game.answer(BIND, before));
        game.callSdkRouterApi(BIND, "{\"source\":\"game\"}");
        before = game.answers.size();
        await(GuestBindApiDialog.class).findViewById(R.id.close_rl).performClick();
        // Closing a second bind dialog answers ret -2.
        assertEquals(-2, game.answer(BIND, before).getIntValue("ret"));
    }

    @Test
    public void guestBindInTheLoginFinishesIt() throws Exception {
        guestLogin("guest2").findViewById(R.id.bind_tv).performClick();
        int before = game.answers.size();
        bind(await(GuestBindDialog.class), "13300133002");
        // Binding from inside the login flow makes the login answer report isguest 0.
        assertEquals(0, game.answer(LOGIN, before).getIntValue("isguest"));
    }

    @Test
    public void closingTheGuestBindInTheLoginAnswersCancel() throws Exception {
        guestLogin("guest3").findViewById(R.id.bind_tv).performClick();
        int before = game.answers.size();
        await(GuestBindDialog.class).findViewById(R.id.close_rl).performClick();
        // Closing this bind dialog cancels the whole login, so LOGIN answers ret -2.
        assertEquals(-2, game.answer(LOGIN, before).getIntValue("ret"));
    }

    /** A guest of the old SDK logs in and verifies; returns GuestTipsDialog. */
    private Dialog guestLogin(String guest) throws Exception {
        // The guest account and password go into PCPrefer first; migratedata with type 3 and empty
        // fields then has LOGIN open LocalAccountDialog for that guest.
        server.accounts.addAccount(guest, "pw");
        PCPrefer.setString(PCPrefer.GUEST_ACCOUNT, guest);
        PCPrefer.setString(PCPrefer.GUEST_PWD, "pw");
        game.ask("papersdk://api/account/migratedata", "{\"account\":\"\",\"pwd\":\"\",\"type\":3}");
        game.callSdkRouterApi(LOGIN, "{}");
        await(LocalAccountDialog.class).findViewById(R.id.login_tv).performClick();
        submit(await(RealNameVerifyDialog.class), "钱七", ADULT);
        return await(GuestTipsDialog.class);
    }

    /** Binds phone with the SMS code the stand-in issues. */
    private void bind(Dialog dialog, String phone) throws Exception {
        ((EditText) dialog.findViewById(R.id.phone_number_et)).setText(phone);
        dialog.findViewById(R.id.get_code_tv).performClick();
        assertTrue(idleUntil(() -> server.accounts.codes.containsKey(phone)));
        ((EditText) dialog.findViewById(R.id.phone_code_et)).setText(server.accounts.codes.get(phone));
        dialog.findViewById(R.id.bind_tv).performClick();
        // The bind counts as done once the dialog closes on its own.
        assertTrue(idleUntil(() -> !dialog.isShowing()));
    }

    /** Submits the form; returns the toast it shows, if any. */
    private String submit(Dialog form, String name, String id) throws Exception {
        // Clearing the toasts keeps an earlier toast from being returned; the result is null when
        // the form closes without one.
        ShadowToast.reset();
        ((EditText) form.findViewById(R.id.real_name_et)).setText(name);
        ((EditText) form.findViewById(R.id.real_id_et)).setText(id);
        form.findViewById(R.id.commit_verification_tv).performClick();
        // The wait ends at the first toast or once the form closes; it is not asserted, so a
        // timeout just returns the latest toast, which may be null.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || !form.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static GameData data(int type) {
        GameData data = new GameData();
        // Only dataType is set, since it decides which report setGameData triggers in these tests.
        data.dataType = type;
        return data;
    }

    private int count(String url) {
        // Every answer is a JSON string carrying its route in "url", so this counts the answers a
        // route has had so far.
        return (int) game.answers.stream().filter(m -> url.equals(JSON.parseObject(m).getString("url"))).count();
    }
}
