/*
 * Opens the login and pay dialogs directly, or through the LOGIN route, and drives them as a
 * player would against a GameServer shared by the class. Its real-name and duration endpoints are
 * replaced so that every account reads as verified and never banned. setUp builds a game and waits
 * until SDK init has finished. The tests check the toast each mistake produces, the order and
 * reuse of stored accounts, and that closing a dialog answers the game with ret -2.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import static com.beltador.example.StartExample.await;
import static com.beltador.example.StartExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.example.StartExample;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperpay.PayChooseDialog;
import com.beltador.pcsdktp.paperpay.PayWayConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.GameServer;

/**
 * The login dialogs as a player uses them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class LoginDialogsTest {

    private static final String LOGIN = "papersdk://api/account/youth/login";
    private static GameServer server;
    private StartExample.Game game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer().start(GameServer.DEFAULT_PORT);
        // authstatus 3 for every account and loginban 0 for every report, so no test here meets
        // the real-name form or a refusal.
        server.handle("/v1/getrealinfo", e -> GameServer.reply(e, "{\"ret\":0,\"authstatus\":3}"));
        server.handle("/v1/durationreport", e -> GameServer.reply(e, "{\"ret\":0,\"loginban\":0}"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(StartExample.Game.class).setup().get();
        // Init goes through the router rather than ask, so the test waits for isInitialized before
        // any dialog is used.
        game.callSdkRouterApi(PCSDK.INIT_URL, "{}");
        assertTrue(idleUntil(() -> PCSDK.getInstance().isInitialized()));
    }

    @Test
    public void passwordDialogAnswersEachMistakeAsWritten() throws Exception {
        server.accounts.addAccount("pass@example.com", "right-pwd");
        PasswordLoginDialog dialog = new PasswordLoginDialog(game);
        dialog.show();
        EditText account = dialog.findViewById(R.id.account_et);
        EditText pwd = dialog.findViewById(R.id.password_et);
        // protocol not ticked: the confirm dialog asks first, agreeing goes on with the login
        dialog.findViewById(R.id.login_tv).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof LoginPrivacyConfirmDialog);
        confirm.findViewById(R.id.agree_tv).performClick();
        assertEquals("请输入账号名", ShadowToast.getTextOfLatestToast());

        account.setText("nobody@example.com");
        pwd.setText("x");
        dialog.findViewById(R.id.login_tv).performClick();
        // An unknown account reaches the server, and its message is the toast.
        assertTrue(idleUntil(() -> "账号不存在".equals(ShadowToast.getTextOfLatestToast())));

        account.setText("pass@example.com");
        pwd.setText("");
        dialog.findViewById(R.id.login_tv).performClick();
        assertTrue(idleUntil(() -> "请输入密码".equals(ShadowToast.getTextOfLatestToast())));

        pwd.setText("wrong-pwd");
        dialog.findViewById(R.id.login_tv).performClick();
        assertTrue(idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong password only shows a toast, and the dialog stays open for another try.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void phoneDialogRefusesAnEmptyNumber() {
        PhoneLoginDialog dialog = new PhoneLoginDialog(game);
        dialog.show();
        TextView send = dialog.findViewById(R.id.get_code_tv);
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // No code is requested for an empty number, so the button keeps its initial text and no
        // countdown starts.
        assertEquals("获取验证码", send.getText().toString());
    }

    @Test
    public void localAccountDialogLogsInWithThePickedAccountThenWithItsStoredLogin() throws Exception {
        server.accounts.addAccount("old@example.com", "old-pwd");
        game.ask("papersdk://api/account/migratedata", "{\"account\":\"old@example.com\",\"pwd\":\"old-pwd\",\"type\":2}");
        // The account stored last is listed first, so row 1 is the old account.
        game.ask("papersdk://api/account/migratedata", "{\"account\":\"new@example.com\",\"pwd\":\"p\",\"type\":2}");

        game.callSdkRouterApi(LOGIN, "{}");
        Dialog dialog = await(LocalAccountDialog.class);
        LinearLayout rows = dialog.findViewById(R.id.account_list_ll);
        assertEquals("new@example.com", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(1).performClick();
        int before = game.answers.size();
        dialog.findViewById(R.id.login_tv).performClick();
        JSONObject first = game.answer(LOGIN, before);
        assertEquals(0, first.getIntValue("ret"));
        // After a login the account used moves to the front of the stored list.
        assertEquals("old@example.com", AccountDAO.getAccounts().get(0).account);

        // the stored login is used again, without the password
        game.callSdkRouterApi(LOGIN, "{}");
        before = game.answers.size();
        await(LocalAccountDialog.class).findViewById(R.id.login_tv).performClick();
        // The second login reuses the stored login, answering with the same token as the first.
        assertEquals(first.getString("token"), game.answer(LOGIN, before).getString("token"));
    }

    @Test
    public void closingTheLocalAccountDialogAnswersCancel() throws Exception {
        game.ask("papersdk://api/account/migratedata", "{\"account\":\"some@example.com\",\"pwd\":\"p\",\"type\":2}");
        game.callSdkRouterApi(LOGIN, "{}");
        int before = game.answers.size();
        await(LocalAccountDialog.class).findViewById(R.id.close_rl).performClick();
        assertEquals(JSON.parseObject("{\"ret\":-2,\"msg\":\"cancel\"}"), game.answer(LOGIN, before));
    }

    @Test
    public void payDialogShowsTheWaysAndSetsThePickedOne() throws Exception {
        PayWayConfig.PayWay wx = new PayWayConfig.PayWay();
        // The rows follow the order of the list, and clicking a row writes that way's payMethod
        // into the PayData given with setPay.
        wx.payMethod = 2;
        wx.name = "微信支付";
        PayWayConfig.PayWay ali = new PayWayConfig.PayWay();
        ali.payMethod = 5;
        ali.name = "支付宝";
        PayData data = new PayData();
        PayChooseDialog dialog = new PayChooseDialog(game).setPay(data).setPayWay(Arrays.asList(wx, ali));
        dialog.show();
        LinearLayout rows = dialog.findViewById(R.id.pay_way_ll);
        assertEquals("支付宝", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        assertEquals(5, data.getPayMethod());

        int before = game.answers.size();
        dialog.findViewById(R.id.close_rl).performClick();
        // Closing the pay dialog answers the pay route with ret -2.
        assertEquals(-2, game.answer("papersdk://api/pay/buy", before).getIntValue("ret"));
    }
}
