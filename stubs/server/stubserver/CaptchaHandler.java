/*
 * Registers three lambdas on the server and keeps their state in two concurrent collections. One
 * is a per-player count of inits that is never reset, so only a player's first freeInits inits
 * pass. The other is the set of issued challenges, and the first correct verify of a challenge
 * removes it. A caller with no account, phone or nid is counted under the empty string, so all
 * such callers share one counter. renewal keeps the decoded claims, replaces jti, iat and exp, and
 * signs the result with jwt.
 */
package stubserver;

import static stubserver.GameServer.md5;
import static stubserver.GameServer.result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the game server's captcha and token-renewal endpoints: not the real service.
 * <ul>
 * <li>{@link #INIT} (form channel, nid, account, phone, extra, handle): a player (the account,
 * else the phone, else the nid) gets {@link #freeInits} inits without a check,
 * {"ret":0,"pass":true}; after that a Geetest check is asked with a new challenge:
 * {"ret":0,"pass":false,"success":1,"gt":..,"challenge":..,"new_captcha":true}.</li>
 * <li>{@link #VERIFY} (the same fields plus geetest_challenge, geetest_validate, geetest_seccode):
 * ret 0 when the challenge is one it issued and has not used yet and validate / seccode are what
 * the GT3 stand-in gives for it (MD5 of "geetest" + challenge, validate + "|stand-in"); else ret
 * 1.</li>
 * <li>{@link #RENEWAL} (form refresh_token): a JWT (base64url parts) not yet expired gets a new
 * refresh_token for the same subject, valid {@link #TOKEN_DAYS} days; a malformed or expired one
 * gets ret 1.</li>
 * </ul>
 */
public class CaptchaHandler {

    public static final String INIT = "/v1/captchainit";
    public static final String VERIFY = "/v1/captchaverify";
    public static final String RENEWAL = "/v1/renewal";
    public static final long TOKEN_DAYS = 30;
    private static final byte[] TOKEN_KEY = "pcsdk-stand-in-token-key".getBytes(StandardCharsets.UTF_8);

    /**
     * Inits each player gets before a check is asked.
     */
    public volatile int freeInits = 1;
    private final Map<String, Integer> inits = new ConcurrentHashMap<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();

    public CaptchaHandler(GameServer server) {
        server.handle(INIT, this::init).handle(VERIFY, this::verify).handle(RENEWAL, this::renewal);
    }

    private void init(HttpExchange exchange) throws IOException {
        Map<String, String> p = GameServer.params(exchange);
        String player = first(p.get("account"), p.get("phone"), p.get("nid"));
        JSONObject answer = new JSONObject(true);
        answer.put("ret", 0);
        answer.put("msg", "ok");
        if (inits.merge(player, 1, Integer::sum) <= freeInits) {
            answer.put("pass", true);
        } else {
            String challenge = UUID.randomUUID().toString().replace("-", "");
            challenges.add(challenge);
            answer.put("pass", false);
            answer.put("success", 1);
            answer.put("gt", "stand-in-gt");
            answer.put("challenge", challenge);
            answer.put("new_captcha", true);
        }
        GameServer.reply(exchange, answer.toJSONString());
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> p = GameServer.params(exchange);
        String challenge = p.get("geetest_challenge");
        String validate = challenge == null ? null : md5("geetest" + challenge);
        boolean ok = validate != null && validate.equals(p.get("geetest_validate"))
                && (validate + "|stand-in").equals(p.get("geetest_seccode")) && challenges.remove(challenge);
        GameServer.reply(exchange, result(ok ? 0 : 1, ok ? "ok" : "captcha not verified").toJSONString());
    }

    private void renewal(HttpExchange exchange) throws IOException {
        String token = GameServer.params(exchange).get("refresh_token");
        JSONObject claims = null;
        try {
            String[] parts = token.split("\\.");
            if (parts.length == 3) {
                claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            claims = null;
        }
        long now = System.currentTimeMillis() / 1000;
        if (claims == null || claims.getLongValue("exp") <= now) {
            GameServer.reply(exchange, result(1, claims == null ? "malformed refresh token" : "refresh token expired").toJSONString());
            return;
        }
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_DAYS * 24 * 3600);
        JSONObject answer = result(0, "ok");
        answer.put("refresh_token", jwt(claims));
        GameServer.reply(exchange, answer.toJSONString());
    }

    /**
     * An HS256 JWT of the claims, signed with the stand-in's key.
     */
    public static String jwt(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

}
