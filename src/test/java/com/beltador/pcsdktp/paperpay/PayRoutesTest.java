package com.beltador.pcsdktp.paperpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.beltador.example.StartExample;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.pcsdktp.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.GameServer;

/**
 * papersdk://api/pay/buy as the game sends it, against the server stand-in, for a logged-in player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartExample.FreshGameApplication.class)
public class PayRoutesTest {

    private static final String BUY = "papersdk://api/pay/buy";
    /**
     * JSON fields without their braces, so a test adds one more field and wraps the whole in
     * braces, as in "{" + ITEM + ",\"payMethod\":5}".
     */
    private static final String ITEM = "\"money\":6,\"productId\":\"gem6\",\"productName\":\"60 gems\"";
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
        // The stub's result is static and would carry over from an earlier test; null brings back
        // its cancelled answer (6001).
        PayTask.setResult(null);
        game = Robolectric.buildActivity(StartExample.Game.class).setup().get();
        assertEquals(0, game.ask(PCSDK.INIT_URL, "{}").getIntValue("ret"));
        // Must match the login data set next.
        server.accounts.tokens.put("pay-token", "200001");
        PCUser.getInstance().setAuthLoginData(JSON.parseObject("{\"nid\":\"200001\",\"token\":\"pay-token\"}",
                AuthLoginResult.class));
    }

    @Test
    public void wechatWithoutUiAnswersNotInstalled() throws Exception {
        int before = game.answers.size();
        // extDetail is itself a JSON string, hence the escaped quotes; type wx picks WeChat, which
        // is not installed under Robolectric.
        game.callSdkRouterApi(BUY, "{" + ITEM + ",\"extDetail\":\"{\\\"type\\\":\\\"wx\\\"}\"}");
        assertEquals(result(-1, "-3 未安装微信"), game.answersOn(BUY, before, 1).get(0));
        // one answer: both would be sent in the same step
        assertEquals(1, game.answers.stream().skip(before).filter(m -> m.contains("\"" + BUY + "\"")).count());
    }

    @Test
    public void alipayWithoutUiAnswersTheUnpaidResultAsCancel() throws Exception {
        // With no result set, the stub answers 6001, which the route turns into ret -2 with an
        // empty msg.
        assertEquals(result(-2, ""), game.ask(BUY, "{" + ITEM + ",\"payMethod\":5}"));
    }

    @Test
    public void badExtDetailTypeAnswersTypeError() throws Exception {
        String req = "{" + ITEM + ",\"extDetail\":\"{\\\"type\\\":\\\"card\\\"}\"}";
        assertEquals(result(-1, "type error"), game.ask(BUY, req));
    }

    @Test
    public void dialogShowsServerWaysAndThePickedWaysResult() throws Exception {
        // With useUI the route opens PayChooseDialog instead of answering at once.
        game.callSdkRouterApi(BUY, "{" + ITEM + ",\"useUI\":true}");
        assertTrue(StartExample.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PayChooseDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout ways = dialog.findViewById(R.id.pay_way_ll);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ways.getChildCount(); i++) {
            names.add(((TextView) ways.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("微信支付", "支付宝", "花呗"), names);

        // The second way is Alipay, whose stub answers cancelled, so the dialog shows the
        // cancelled text and stays open.
        ways.getChildAt(1).performClick();
        TextView result = dialog.findViewById(R.id.pay_result_tv);
        assertTrue(StartExample.idleUntil(() -> "支付已取消".equals(result.getText().toString())));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void failedPayConfigAnswersTheServerCode() throws Exception {
        // The failed pay config's code 2001 and its message come back in the answer, with ret -1.
        server.pay.failConfig.set(1);
        JSONObject expected = new JSONObject().fluentPut("ret", -1).fluentPut("code", 2001).fluentPut("msg", "支付配置暂不可用");
        assertEquals(expected, game.ask(BUY, "{" + ITEM + ",\"useUI\":true}"));
    }

    /**
     * JSONObject equality compares the key-value pairs, so the order in which the fields are put
     * does not matter.
     */
    private static JSONObject result(int ret, String msg) {
        return new JSONObject().fluentPut("ret", ret).fluentPut("msg", msg);
    }
}
