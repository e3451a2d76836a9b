/*
 * Keys every record and play-time total by the nid that AccountHandler's token map gives for the
 * request's token, so a caller must log in there first; only gamebindable works without a token.
 * Each allowed submission replaces the record, while play time only grows and is never reset, so a
 * banned account stays banned on later reports unless the limit changes. review updates every
 * pending record with that ID number, which matters when several accounts submitted the same one.
 * bind moves the guest's Account object to the phone's key and keeps its nid, so earlier tokens
 * stay valid and the phone's next login returns the guest's nid.
 */
package stubserver;

import static stubserver.GameServer.result;
import static stubserver.GameServer.value;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the real-name, anti-addiction and guest-binding service: not the real service. In
 * memory, per account nid (the login token's, from {@link AccountHandler#tokens}):
 * <ul>
 * <li>getrealinfo: authstatus 0 none, 2 under review, 3 approved, 4 rejected; name and ID masked.</li>
 * <li>addrealinfo: the identity check passes a name of 2-20 Chinese characters and an ID number
 * whose birth date is a real past date (the client checks the check digit); anything else is
 * rejected (4). A pass is approved (3), or with {@link #manualReview} under review (2) until
 * {@link #review} decides it. An account under review or approved cannot submit again (1021).</li>
 * <li>durationreport: adds the seconds to the account's play time; loginban 1 once it reaches the
 * limit: none for an approved adult, {@link #minorSeconds} for a minor (by the ID's birth date),
 * {@link #GUEST_SECONDS} without approved real-name.</li>
 * <li>gamebindable (GET): 1020 bindable, 1123 the phone already has an account in this game.</li>
 * <li>gamebindphone (GET): binds the guest gid (with its token) to the phone with the SMS code the
 * account service issued; the phone then logs in to the guest's account.</li>
 * </ul>
 * Failures: 1013 login expired (bad token), 1005 wrong code, 1006 malformed input.
 */
public class RealNameHandler implements HttpHandler {

    static final class Record {
        final String name;
        final String id;
        volatile int status;

        Record(String name, String id, int status) {
            this.name = name;
            this.id = id;
            this.status = status;
        }
    }

    private final GameServer server;
    private final Map<String, Record> records = new ConcurrentHashMap<>();
    private final Map<String, Long> played = new ConcurrentHashMap<>();
    /** When set, a submission that passes the check waits under review. */
    public volatile boolean manualReview;
    public volatile long minorSeconds = 3600;
    private static final long GUEST_SECONDS = 3600;

    public RealNameHandler(GameServer server) {
        this.server = server;
        for (String path : new String[]{"getrealinfo", "addrealinfo", "durationreport", "gamebindable", "gamebindphone"}) {
            server.handle("/v1/" + path, this);
        }
    }

    /** The reviewer's decision on every submission of realid under review. */
    public void review(String realid, boolean approve) {
        for (Record record : records.values()) {
            if (record.status == 2 && record.id.equals(realid)) {
                record.status = approve ? 3 : 4;
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = GameServer.params(exchange);
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String nid = server.accounts.tokens.get(value(p, "token"));
        JSONObject answer;
        if (call.equals("gamebindable")) {
            answer = !value(p, "account").matches(AccountHandler.PHONE) ? result(1006, "手机号格式错误")
                    : server.accounts.accounts.containsKey(value(p, "account")) ? result(1123, "此账号在本游戏已有登录记录")
                    : result(1020, "可以绑定");
        } else if (nid == null || call.equals("gamebindphone") && !nid.equals(value(p, "gid"))) {
            answer = result(1013, "登录已过期，请重新登录");
        } else if (call.equals("getrealinfo")) {
            answer = query(records.get(nid));
        } else if (call.equals("addrealinfo")) {
            answer = submit(nid, value(p, "realname"), value(p, "realid"));
        } else if (call.equals("durationreport")) {
            answer = report(nid, value(p, "seconds"));
        } else {
            answer = bind(nid, value(p, "phone"), value(p, "code"));
        }
        GameServer.reply(exchange, answer.toJSONString());
    }

    private static JSONObject query(Record record) {
        JSONObject answer = result(0, "ok");
        answer.put("authstatus", record == null ? 0 : record.status);
        if (record != null) {
            answer.put("realname", record.name.substring(0, 1) + "*");
            answer.put("realid", record.id.charAt(0) + "********" + record.id.substring(record.id.length() - 2));
        }
        return answer;
    }

    private JSONObject submit(String nid, String name, String id) {
        Record old = records.get(nid);
        if (old != null && (old.status == 2 || old.status == 3)) {
            return result(1021, "当前账号已有实名制信息");
        }
        boolean pass = name.matches("[\\u4e00-\\u9fa5·]{2,20}") && birth(id) != null;
        Record record = new Record(name, id, !pass ? 4 : manualReview ? 2 : 3);
        records.put(nid, record);
        JSONObject answer = result(0, "ok");
        answer.put("authstatus", record.status);
        return answer;
    }

    private JSONObject report(String nid, String seconds) {
        if (!seconds.matches("\\d{1,9}")) {
            return result(1006, "时长格式错误");
        }
        long total = played.merge(nid, Long.parseLong(seconds), Long::sum);
        Record record = records.get(nid);
        LocalDate birth = record == null || record.status != 3 ? null : birth(record.id);
        boolean adult = birth != null && Period.between(birth, LocalDate.now()).getYears() >= 18;
        long limit = adult ? Long.MAX_VALUE : birth != null ? minorSeconds : GUEST_SECONDS;
        JSONObject answer = total < limit ? result(0, "ok") : result(0, birth != null
                ? "根据国家防沉迷规定，未成年人的游戏时间已用完"
                : "游客体验时间已用完，请完成实名认证后继续游戏");
        answer.put("loginban", total < limit ? 0 : 1);
        return answer;
    }

    private JSONObject bind(String gid, String phone, String code) {
        Map<String, AccountHandler.Account> accounts = server.accounts.accounts;
        String guest = null;
        for (Map.Entry<String, AccountHandler.Account> entry : accounts.entrySet()) {
            if (entry.getValue().nid.equals(gid) && AccountHandler.isGuest(entry.getKey())) {
                guest = entry.getKey();
            }
        }
        if (guest == null || !phone.matches(AccountHandler.PHONE)) {
            return result(1006, guest == null ? "当前账号不是游客" : "手机号格式错误");
        }
        if (accounts.containsKey(phone)) {
            return result(1123, "此账号在本游戏已有登录记录");
        }
        if (!server.accounts.useCode(phone, code)) {
            return result(1005, "验证码错误");
        }
        accounts.put(phone, accounts.remove(guest));
        JSONObject answer = result(0, "ok");
        answer.put("refresh_token", UUID.randomUUID().toString());
        return answer;
    }

    /** The birth date of an 18-digit ID number, null unless a real date in the past. */
    private static LocalDate birth(String id) {
        try {
            LocalDate date = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return id.length() == 18 && date.isBefore(LocalDate.now()) ? date : null;
        } catch (DateTimeParseException | IndexOutOfBoundsException e) {
            return null;
        }
    }

}
