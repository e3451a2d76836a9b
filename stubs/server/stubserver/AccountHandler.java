/*
 * Dispatches every account call by the last path segment to a helper that reads and writes three
 * concurrent maps: accounts by name, one-use codes by phone or e-mail, and login tokens mapped to
 * nid. RealNameHandler and PayHandler look up the caller's nid in the tokens map, and the guest
 * binding reuses useCode and the accounts map, so a code or account made here serves those
 * services too. A missing form field reads as an empty string through value, so it fails the
 * format and code checks instead of throwing. Codes are printed to the console, not sent.
 */
package stubserver;

import static stubserver.GameServer.result;
import static stubserver.GameServer.value;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the account service: not the real service. Serves the UserApi account calls (form
 * POSTs under /v1/) in memory: accounts by name (phone or e-mail) with password and nid, the codes
 * it issued (printed to the console; one use each), and the tokens of the logins. A phone becomes
 * an account by its first SMS login or number-auth login (isnew 1); the number-auth token is the
 * one the number-auth stand-in issues ({@code numberauth:<phone>}). Failures: ret 1001 no such
 * account, 1002 wrong password, 1005 wrong code, 1006 malformed input, 1007 bad token.
 */
public class AccountHandler implements HttpHandler {

    static final class Account {
        final String nid;
        volatile String pwd;

        Account(String nid, String pwd) {
            this.nid = nid;
            this.pwd = pwd;
        }
    }

    static final String PHONE = "1[3-9]\\d{9}";
    private static final String EMAIL = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+";

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** phone or e-mail -> the code issued to it and not yet used. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** token -> nid of every login answered. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Serves the account paths of the server.
     */
    public AccountHandler(GameServer server) {
        for (String path : new String[]{"detectaccount", "accountlogin", "phonereglogin", "phoneautologin",
                "sendphonecode", "sendemailcode", "resetemailpassword", "resetphonepassword"}) {
            server.handle("/v1/" + path, this);
        }
    }

    /** An existing account (e.g. an e-mail one, which no call creates). */
    public AccountHandler addAccount(String name, String pwd) {
        accounts.put(name, new Account(newNid(), pwd));
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = GameServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "detectaccount":
                answer = result(0, "ok");
                answer.put("exists", accounts.containsKey(value(p, "account")));
                break;
            case "accountlogin":
                answer = passwordLogin(value(p, "account"), value(p, "pwd"));
                break;
            case "phonereglogin":
                answer = !useCode(value(p, "phone"), value(p, "code")) ? result(1005, "验证码错误")
                        : login(value(p, "phone"));
                break;
            case "phoneautologin":
                String token = value(p, "token");
                answer = !token.matches("numberauth:" + PHONE) ? result(1007, "一键登录token无效")
                        : login(token.substring(token.indexOf(':') + 1));
                break;
            case "sendphonecode":
                answer = issue(value(p, "phone"), PHONE, "0123456789");
                break;
            case "sendemailcode":
                answer = issue(value(p, "email"), EMAIL, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
                break;
            case "resetemailpassword":
                answer = reset(value(p, "email"), value(p, "pwd"), value(p, "code"));
                break;
            case "resetphonepassword":
                answer = reset(value(p, "phone"), value(p, "pwd"), value(p, "code"));
                break;
            default:
                answer = result(404, "no such call: " + path);
        }
        GameServer.reply(exchange, answer.toJSONString());
    }

    private JSONObject passwordLogin(String name, String pwd) {
        Account account = accounts.get(name);
        if (account == null) {
            return result(1001, "账号不存在");
        }
        if (account.pwd == null || !account.pwd.equals(pwd)) {
            return result(1002, "账号或密码错误");
        }
        return answer(name, account, false);
    }

    /** Logs phone in, creating its account on the first login. */
    private JSONObject login(String phone) {
        Account created = new Account(newNid(), null);
        Account account = accounts.putIfAbsent(phone, created);
        return account == null ? answer(phone, created, true) : answer(phone, account, false);
    }

    private JSONObject answer(String name, Account account, boolean isNew) {
        JSONObject answer = result(0, "ok");
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.nid);
        answer.put("nid", account.nid);
        answer.put("token", token);
        answer.put("refresh_token", UUID.randomUUID().toString());
        answer.put("phone", name.matches(PHONE) ? name : "");
        answer.put("isnew", isNew ? 1 : 0);
        answer.put("isguest", isGuest(name) ? 1 : 0);
        return answer;
    }

    private JSONObject issue(String to, String format, String alphabet) {
        if (!to.matches(format)) {
            return result(1006, "格式错误: " + to);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        codes.put(to, code.toString());
        System.out.println("[account stand-in] code for " + to + ": " + code);
        return result(0, "ok");
    }

    private JSONObject reset(String name, String pwd, String code) {
        Account account = accounts.get(name);
        if (account == null) {
            return result(1001, "账号不存在");
        }
        if (pwd.length() < 6 || pwd.length() > 20) {
            return result(1006, "密码长度应为6-20位");
        }
        if (!useCode(name, code)) {
            return result(1005, "验证码错误");
        }
        account.pwd = pwd;
        return result(0, "ok");
    }

    /** A name that is neither phone nor e-mail is an old guest login (added with addAccount). */
    static boolean isGuest(String name) {
        return !name.matches(PHONE) && !name.matches(EMAIL);
    }

    /** True when code is the one issued to to; it is then used up. */
    boolean useCode(String to, String code) {
        return !code.isEmpty() && codes.remove(to, code);
    }

    private String newNid() {
        return String.valueOf(100000 + accounts.size() + random.nextInt(900000));
    }

}
