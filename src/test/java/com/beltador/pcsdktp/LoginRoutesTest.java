/*
 * Exercises the login routes the way a game calls them, through a StartExample.Game activity
 * talking to a GameServer on the default port. One server is shared by every test in the class.
 * setUp clears the SIM number and the stored auth data, builds a fresh game and requires SDK init
 * to answer ret 0. Each test then either reads an immediate answer with ask, or starts a route
 * with callSdkRouterApi, drives the dialogs it opens, and reads the answer later with answer(url,
 * index). openReset, commit and resetAndLogin chain the reset-password flow, and verifyRealName
 * fills the real-name form a new account gets before its login is answered.
 */
package com.beltador.pcsdktp;

import static com.beltador.example.StartExample.await;
import static com.beltador.example.StartExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.beltador.example.StartExample;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.ui.webview.WebviewActivity;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.dialog.LocalAccountDialog;
import com.beltador.pcsdktp.paperlogin.dialog.PasswordLoginDialog;
import com.beltador.pcsdktp.paperlogin.dialog.PhoneLoginDialog;
import com.beltador.pcsdktp.paperlogin.dialog.RealNameVerifyDialog;
import com.beltador.pcsdktp.paperlogin.dialog.ResetPasswordDialog;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

/**
 * The login routes as the game calls them (callSdkRouterApi), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class LoginRoutesTest {

    /**
     * Calling this route does not answer at once: the answer comes only after the dialogs or the
     * one-key login finish.
     */
    private static final String LOGIN = "papersdk://api/account/youth/login";
    private static final String CHECK = "papersdk://api/account/youth/phone/automatic/check";
    /**
     * This is static because it is started once per class, and nothing here resets its accounts or
     * codes between tests. That is why each test uses its own phone numbers.
     */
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
        // With no SIM number the phone route falls back to the login dialogs unless a test sets
        // one, and clearing the auth data keeps a previous test's login from carrying over.
        PhoneNumberAuthHelper.setSimNumber(null);
        PCUser.getInstance().setAuthLoginData(null);
        game = Robolectric.buildActivity(StartExample.Game.class).setup().get();
        assertEquals(0, game.ask(PCSDK.INIT_URL, "{}").getIntValue("ret"));
    }

    @Test
    public void oneKeyLoginWithSimNumberThenLogout() throws Exception {
        // With a SIM number the one-key login takes this number without any login dialog; only the
        // real-name form comes up for the new account.
        PhoneNumberAuthHelper.setSimNumber("13800138000");
        game.callSdkRouterApi(LOGIN, "{}");
        verifyRealName();
        // Reads the LOGIN answer, searching the game's answers from index 0.
        JSONObject auth = game.answer(LOGIN, 0);
        assertEquals(0, auth.getIntValue("ret"));
        assertEquals("13800138000", auth.getString("phone"));
        // The nid in the answer is the one PCUser now holds, and the account is also stored
        // locally for later logins.
        assertEquals(auth.getString("nid"), PCUser.getInstance().getNid());
        assertTrue(AccountDAO.hasLocalAccount());

        // Logout answers at once with ret 0 and an empty msg, while clearing the auth happens
        // afterwards; hence the wait.
        assertEquals(new JSONObject().fluentPut("ret", 0).fluentPut("msg", ""), game.ask("papersdk://api/account/logout", "{}"));
        assertTrue(idleUntil(() -> PCUser.getInstance().getAuth() == null));
    }

    @Test
    public void storedAccountWithWrongPasswordShowsServerMessage() throws Exception {
        server.accounts.addAccount("player@example.com", "right-pwd");
        // migratedata with type 2 stores the account locally, even with the wrong password, so
        // LOGIN opens LocalAccountDialog instead of the phone dialog.
        game.ask("papersdk://api/account/migratedata", "{\"account\":\"player@example.com\",\"pwd\":\"wrong\",\"type\":2}");
        game.callSdkRouterApi(LOGIN, "{}");
        Dialog dialog = await(LocalAccountDialog.class);
        dialog.findViewById(R.id.login_tv).performClick();
        // The server's refusal is shown as a toast, and no auth is set.
        assertTrue(idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(PCUser.getInstance().getAuth());
    }

    @Test
    public void smsCodeLoginRegistersThePhone() throws Exception {
        game.callSdkRouterApi(LOGIN, "{}");
        Dialog dialog = await(PhoneLoginDialog.class);
        EditText phone = dialog.findViewById(R.id.phone_number_et);
        TextView send = dialog.findViewById(R.id.get_code_tv);
        // A three-digit number fails the local check, so the toast appears with no idling and no
        // request goes out.
        phone.setText("123");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText("13900139000");
        send.performClick();
        // First the server must record a code for the phone; after that the button counts down,
        // showing two digits followed by the resend text, and stays disabled.
        assertTrue(idleUntil(() -> server.accounts.codes.containsKey("13900139000")));
        assertTrue(idleUntil(() -> send.getText().toString().matches("\\d\\d秒后重发")));
        assertFalse(send.isEnabled());
        EditText code = dialog.findViewById(R.id.phone_code_et);
        code.setText("WRONG1");
        // The protocol is ticked before login. Without that, the privacy confirm dialog would come
        // up first, as LoginDialogsTest shows.
        dialog.findViewById(R.id.protocol_agree_iv).performClick();
        dialog.findViewById(R.id.login_tv).performClick();
        assertTrue(idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));

        // The right code is read from the server's codes map for this phone.
        code.setText(server.accounts.codes.get("13900139000"));
        dialog.findViewById(R.id.login_tv).performClick();
        verifyRealName();
        // The size is taken now, after the failed attempt, and isnew is 1 because this phone had
        // no account before.
        JSONObject auth = game.answer(LOGIN, game.answers.size());
        assertEquals(1, auth.getIntValue("isnew"));
        assertEquals("13900139000", auth.getString("phone"));
    }

    @Test
    public void resetByEmailThenPasswordLogin() throws Exception {
        resetAndLogin(openReset("player@example.com"));
    }

    @Test
    public void resetByPhoneKeepsLengthRulesThenPasswordLogin() throws Exception {
        Dialog reset = openReset("13600136000");
        // A 5-character password is refused for being under 6, and a 21-character one for being
        // over 20. The dialog stays open, so the same reset dialog can be committed again.
        commit(reset, "12345", "密码长度不得少于6位");
        commit(reset, "123456789012345678901", "密码长度不得多于20位");
        resetAndLogin(reset);
    }

    @Test
    public void userAgreementAndNumberCheckAnswerAsWritten() throws Exception {
        assertEquals(new JSONObject().fluentPut("ret", 0).fluentPut("msg", ""), game.ask("papersdk://api/account/useragreement", "{\"agree\":true}"));
        JSONObject check = game.ask(CHECK, "{}");
        // Without a SIM the check answers ret -1 and passes the number-auth failure on under
        // thirdMsg.
        assertEquals(-1, check.getIntValue("ret"));
        // the number-auth failure is passed on as the stand-in gave it
        assertEquals(PhoneNumberAuthHelper.CODE_NO_SIM, check.getJSONObject("thirdMsg").getString("ret"));
        PhoneNumberAuthHelper.setSimNumber("13500135000");
        check = game.ask(CHECK, "{}");
        assertEquals(0, check.getIntValue("ret"));
        assertEquals(600024, check.getJSONObject("thirdMsg").getIntValue("ret"));
        // The check only reports; it never logs in, so auth stays null even when ret is 0.
        assertNull(PCUser.getInstance().getAuth());
    }

    @Test
    public void protocolLinkOpensWebview() throws Exception {
        game.callSdkRouterApi(LOGIN, "{}");
        TextView text = await(PhoneLoginDialog.class).findViewById(R.id.protocol_tv);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        // The web activity opens on the URL of the first protocol the SDK holds.
        assertEquals(BeltadorSDK.getProtocols().get(0).getUrl(), web.getStringExtra(WebviewActivity.EXTRA_URL));
    }

    @Test
    public void withoutSimThePhoneDialogOpensAndClosingAnswersCancel() throws Exception {
        game.callSdkRouterApi(LOGIN, "{}");
        // The size is taken before closing, so the cancel answer is the first LOGIN answer after
        // this point.
        int before = game.answers.size();
        await(PhoneLoginDialog.class).findViewById(R.id.close_rl).performClick();
        // Closing the phone dialog answers LOGIN with ret -2 and msg "cancel".
        assertEquals(new JSONObject().fluentPut("ret", -2).fluentPut("msg", "cancel"), game.answer(LOGIN, before));
    }

    /** Opens reset from the password login for account (added with old-pwd); the code sent to it is typed in. */
    private Dialog openReset(String account) throws Exception {
        server.accounts.addAccount(account, "old-pwd");
        game.callSdkRouterApi(LOGIN, "{}");
        // The password dialog is reached from the phone dialog's link, which is how a player
        // without a SIM would get there.
        await(PhoneLoginDialog.class).findViewById(R.id.password_login_tv).performClick();
        Dialog login = await(PasswordLoginDialog.class);
        ((EditText) login.findViewById(R.id.account_et)).setText(account);
        // No account is typed into the reset dialog; the test expects the code to go to the
        // account typed in the password dialog.
        login.findViewById(R.id.reset_password_tv).performClick();
        Dialog reset = await(ResetPasswordDialog.class);
        reset.findViewById(R.id.get_code_tv).performClick();
        assertTrue(idleUntil(() -> server.accounts.codes.containsKey(account)));
        ((EditText) reset.findViewById(R.id.account_code_et)).setText(server.accounts.codes.get(account).toLowerCase());
        return reset;
    }

    private static void commit(Dialog reset, String pwd, String toast) throws Exception {
        ((EditText) reset.findViewById(R.id.password_et)).setText(pwd);
        reset.findViewById(R.id.commit_tv).performClick();
        // The expected toast is the assertion message, so a timeout names the toast that never
        // came.
        assertTrue(toast, idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Resets to new-pwd, then logs in with it. */
    private void resetAndLogin(Dialog reset) throws Exception {
        commit(reset, "new-pwd", "修改成功");
        // After a successful reset the password dialog is shown again, ready for the new password.
        Dialog login = await(PasswordLoginDialog.class);
        int before = game.answers.size();
        ((EditText) login.findViewById(R.id.password_et)).setText("new-pwd");
        login.findViewById(R.id.protocol_agree_iv).performClick();
        login.findViewById(R.id.login_tv).performClick();
        verifyRealName();
        assertEquals(0, game.answer(LOGIN, before).getIntValue("ret"));
    }

    /** The stand-in asks a new account for real-name verification: an adult's passes. */
    private static void verifyRealName() throws Exception {
        // Fills in a name and ADULT's ID, which the server accepts, so the login can be answered
        // once this form closes.
        Dialog form = await(RealNameVerifyDialog.class);
        ((EditText) form.findViewById(R.id.real_name_et)).setText("张三");
        ((EditText) form.findViewById(R.id.real_id_et)).setText("110101199003071233");
        form.findViewById(R.id.commit_verification_tv).performClick();
    }
}
