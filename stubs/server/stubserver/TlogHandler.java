package stubserver;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the tlog collector: not the real service. Takes the uploads at {@link #PATH}: an
 * encrypted tlog line (header X-Encrypt-Kid 2: AES-256, 3: AES-128; AES-CBC, the IV first, Base64,
 * with the key TLOG_KEY of the game's settings), a plain line (the diagnosis rows), or an
 * EchoTracker form. Keeps each row in memory (a form as its fields in JSON), prints it, and answers
 * {"ret":0}; a line it cannot decrypt gets HTTP 400.
 */
public class TlogHandler implements HttpHandler {

    public static final String PATH = "/tlog";
    public static final String SETTINGS = "src/main/assets/pcsdk.properties";

    public final List<String> rows = new CopyOnWriteArrayList<>();
    private final String key;

    /**
     * Serves {@link #PATH} of the server.
     */
    public TlogHandler(GameServer server) {
        Properties settings = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(SETTINGS), StandardCharsets.UTF_8)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS, e);
        }
        key = settings.getProperty("TLOG_KEY", "");
        server.handle(PATH, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String kid = exchange.getRequestHeaders().getFirst("X-Encrypt-Kid");
        String row;
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            row = JSON.toJSONString(GameServer.params(exchange));
        } else {
            row = GameServer.body(exchange);
            if (kid != null) {
                row = decrypt(row, "2".equals(kid) ? 32 : 16);
            }
        }
        if (row == null) {
            System.out.println("[tlog] cannot decrypt an upload (kid " + kid + ")");
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        rows.add(row);
        System.out.println("[tlog] " + row);
        GameServer.reply(exchange, "{\"ret\":0,\"msg\":\"ok\"}");
    }

    /**
     * The first row holding part, waiting up to timeoutMillis for it; null if none came.
     */
    public String await(String part, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (String row : rows) {
                if (row.contains(part)) {
                    return row;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * The key is padded with '0' to keyLen characters (or cut), as the SDK does.
     */
    private String decrypt(String base64, int keyLen) {
        try {
            StringBuilder k = new StringBuilder(key);
            while (k.length() < keyLen) {
                k.append('0');
            }
            byte[] data = Base64.getDecoder().decode(base64.trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(k.substring(0, keyLen).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
