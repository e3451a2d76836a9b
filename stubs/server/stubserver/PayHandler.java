/*
 * Loads the charge-type settings once in the constructor, and construction fails when the settings
 * file cannot be read; only then are the two paths registered. An order first checks that the
 * token maps to the given nid in the account handler's token map, then that paydata has a positive
 * money and a known charge type. A type found in both lists is served as WeChat. Order ids join
 * the millisecond time with a counter, and the order info is signed over its own JSON taken before
 * sign is added.
 */
package stubserver;

import static stubserver.GameServer.md5;
import static stubserver.GameServer.result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the pay service: not the real service. {@code GET /v1/payconfig} answers the pay ways
 * of the pay dialog; {@code POST /v1/order} (nid, token, chargetype, paydata as JSON) creates an
 * order of the logged-in account: for a WeChat charge type (the settings' WXChargeType and
 * WXSandBoxChargeType, and 5, 6, 57, 58) a WeChat PayReq JSON, for an Alipay one (ALIChargeType,
 * ALISandBoxChargeType) an Alipay order string, each signed (MD5). The partner id and the order
 * string's form are the stand-in's own; the package value is the one WeChat's PayReq needs.
 * Failures: ret 1006 malformed order, 1007 bad token; a failed config ret 2001.
 */
public class PayHandler {

    /** How many of the next pay-way config requests are answered with a failure. */
    public final AtomicInteger failConfig = new AtomicInteger();

    private final GameServer server;
    private final AtomicInteger orders = new AtomicInteger();
    private final Properties settings = new Properties();
    private final List<String> wechatTypes;
    private final List<String> alipayTypes;

    public PayHandler(GameServer server) {
        this.server = server;
        try (Reader in = new InputStreamReader(new FileInputStream(TlogHandler.SETTINGS), StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + TlogHandler.SETTINGS, e);
        }
        wechatTypes = Arrays.asList(settings.getProperty("WXChargeType"), settings.getProperty("WXSandBoxChargeType"),
                "5", "6", "57", "58");
        alipayTypes = Arrays.asList(settings.getProperty("ALIChargeType"), settings.getProperty("ALISandBoxChargeType"));
        server.handle("/v1/payconfig", this::config);
        server.handle("/v1/order", this::order);
    }

    private void config(HttpExchange exchange) throws IOException {
        if (failConfig.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            GameServer.reply(exchange, result(2001, "支付配置暂不可用").toJSONString());
            return;
        }
        JSONArray ways = new JSONArray();
        ways.add(new JSONObject(true).fluentPut("payMethod", 2).fluentPut("name", "微信支付"));
        ways.add(new JSONObject(true).fluentPut("payMethod", 5).fluentPut("name", "支付宝"));
        ways.add(new JSONObject(true).fluentPut("payMethod", 6).fluentPut("name", "花呗"));
        GameServer.reply(exchange, result(0, "ok").fluentPut("config", new JSONObject().fluentPut("payMsg", ways))
                .toJSONString());
    }

    private void order(HttpExchange exchange) throws IOException {
        Map<String, String> p = GameServer.params(exchange);
        String nid = p.get("nid");
        String type = p.getOrDefault("chargetype", "");
        JSONObject payData = JSON.parseObject(p.getOrDefault("paydata", "{}"));
        JSONObject answer;
        if (nid == null || !nid.equals(server.accounts.tokens.get(p.getOrDefault("token", "")))) {
            answer = result(1007, "登录已失效，请重新登录");
        } else if (payData == null || payData.getDoubleValue("money") <= 0
                || !(wechatTypes.contains(type) || alipayTypes.contains(type))) {
            answer = result(1006, "订单参数错误");
        } else {
            String orderId = "SO" + System.currentTimeMillis() + orders.incrementAndGet();
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String extra;
            if (wechatTypes.contains(type)) {
                JSONObject req = new JSONObject(true).fluentPut("appid", settings.getProperty("WX_APP_ID"))
                        .fluentPut("partnerid", "stand-in-partner").fluentPut("prepayid", "wx" + orderId)
                        .fluentPut("nonce_str", UUID.randomUUID().toString().replace("-", ""))
                        .fluentPut("time_stamp", time).fluentPut("package", "Sign=WXPay");
                extra = req.fluentPut("sign", md5(req.toJSONString())).toJSONString();
            } else {
                JSONObject biz = new JSONObject(true).fluentPut("out_trade_no", orderId)
                        .fluentPut("total_amount", payData.getString("price"))
                        .fluentPut("subject", payData.getString("productName"));
                JSONObject channel = payData.getJSONObject("extra");
                if (channel != null && channel.containsKey("specified_channel")) {
                    biz.put("specified_channel", channel.getString("specified_channel"));
                }
                String content = "stand_in_order=" + orderId + "&timestamp=" + time
                        + "&biz_content=" + biz.toJSONString();
                extra = content + "&sign=" + md5(content);
            }
            JSONObject info = new JSONObject(true).fluentPut("order_id", orderId).fluentPut("accnt_id", nid)
                    .fluentPut("order_extra", extra).fluentPut("timestamp", time);
            answer = result(0, "ok").fluentPut("orderinfo", info.fluentPut("sign", md5(info.toJSONString())));
            System.out.println("[pay stand-in] order " + orderId + " type " + type + " " + payData.getString("price"));
        }
        GameServer.reply(exchange, answer.toJSONString());
    }

}
