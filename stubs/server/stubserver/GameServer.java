/*
 * Holds the path-to-handler map that each handler fills from its own constructor; the map is
 * declared before the five handler fields, so it already exists when they register, and the config
 * path is added afterwards in the constructor body. start builds the HttpServer on the loopback
 * address from that map and wraps each handler so an exception becomes HTTP 500 and every exchange
 * is closed. A handle call made after start installs the path at once, and after stop only the map
 * is updated. The static helpers result, value, params, reply and md5 are the shared parsing and
 * answering code of all handlers; params consumes the request body, so call it once per exchange.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in of the game server the SDK calls: not the real service. A plain JDK HttpServer on
 * 127.0.0.1 that keeps everything in memory. Each endpoint is a handler registered per path with
 * {@link #handle(String, HttpHandler)}; other files add theirs. Served here: the SDK config
 * ({@link #CONFIG_PATH}, ServerConfigApi), read from a JSON file.
 * <p>
 * Run: {@code main [port] [config.json]} (defaults 18765 and stubs/server/config.json).
 */
public class GameServer {

    public static final int DEFAULT_PORT = 18765;
    public static final String CONFIG_PATH = "/v1/sdkconfig";
    public static final String DEFAULT_CONFIG = "stubs/server/config.json";

    /**
     * How many of the next config requests are answered with a failure.
     */
    public final AtomicInteger failConfig = new AtomicInteger();
    /**
     * Config requests received.
     */
    public final AtomicInteger configRequests = new AtomicInteger();

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    public final TlogHandler tlog = new TlogHandler(this);
    public final AccountHandler accounts = new AccountHandler(this);
    public final CaptchaHandler captcha = new CaptchaHandler(this);
    public final RealNameHandler realName = new RealNameHandler(this);
    public final PayHandler pay = new PayHandler(this);
    private final File configFile;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param configFile the config object the config endpoint answers; missing means a failure
     */
    public GameServer(File configFile) {
        this.configFile = configFile;
        handle(CONFIG_PATH, this::config);
    }

    public GameServer() {
        this(new File(DEFAULT_CONFIG));
    }

    /**
     * Serves path (and the paths below it) with handler, replacing an earlier one; also while
     * running.
     */
    public synchronized GameServer handle(String path, HttpHandler handler) {
        boolean replaced = handlers.put(path, handler) != null;
        if (server != null) {
            if (replaced) {
                server.removeContext(path);
            }
            server.createContext(path, guarded(handler));
        }
        return this;
    }

    public synchronized GameServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Map.Entry<String, HttpHandler> entry : handlers.entrySet()) {
            server.createContext(entry.getKey(), guarded(entry.getValue()));
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        configRequests.incrementAndGet();
        JSONObject answer;
        boolean fail = failConfig.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
        if (fail || !configFile.isFile()) {
            answer = result(-1, "config unavailable");
        } else {
            answer = result(0, "ok");
            answer.put("config", JSON.parseObject(new String(Files.readAllBytes(configFile.toPath()),
                    StandardCharsets.UTF_8)));
        }
        reply(exchange, answer.toJSONString());
    }

    /**
     * An exception in a handler is printed and answered with HTTP 500.
     */
    private static HttpHandler guarded(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    /**
     * Answers HTTP 200 with a JSON body.
     */
    public static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A JSON answer {"ret":ret,"msg":msg}, in that order, for the handler to add to.
     */
    static JSONObject result(int ret, String msg) {
        return new JSONObject(true).fluentPut("ret", ret).fluentPut("msg", msg);
    }

    /**
     * The parameter's value, "" when it is missing.
     */
    static String value(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /**
     * The hex MD5 of text's UTF-8 bytes.
     */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The query parameters and, for a form POST, the form fields (reads the body).
     */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(exchange), params);
        }
        return params;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File config = new File(args.length > 1 ? args[1] : DEFAULT_CONFIG);
        new GameServer(config).start(port);
        System.out.println("game server stand-in on http://127.0.0.1:" + port + "/ (config " + config + ")");
    }
}
