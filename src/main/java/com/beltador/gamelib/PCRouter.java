package com.beltador.gamelib;

import com.alibaba.fastjson.JSON;
import com.beltador.compat.router.RouterCompat;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.permission.ComplianceHandler;
import com.beltador.gamelib.router.interceptor.RouterCallback;
import com.beltador.gamelib.utils.Results;
import com.zy.wqmt.TLogEvent;
import com.zy.wqmt.TLogRecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands a papersdk:// request to the RouterCompat interceptors, then to the handler registered
 * for its URL. The answer comes back on the same URL: to the caller's RouterCallback, or else to
 * the game through PCSDK.sendCB2Unity.
 */
public class PCRouter {

    private static final String TLOG = "papersdk://internal/tlog";

    public interface Handler {
        void handle(String req, RouterCallback answer);
    }

    /**
     * A concurrent map, so routes can be registered from any thread while requests are being
     * routed.
     */
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();

    static {
        // The tlog route never calls answer, so the caller gets no reply for it.
        register(TLOG, (req, answer) -> reportTlog(req));
        register(ComplianceHandler.URL, new ComplianceHandler());
    }

    /**
     * The internal tlog route: the TLogEvent becomes a cached tlog record. The game gets no answer.
     */
    private static void reportTlog(String req) {
        // A req that is not valid TLogEvent JSON throws from fastjson. A null req gives a null
        // event and a NullPointerException. router turns either one into a -1 answer.
        TLogEvent event = JSON.parseObject(req, TLogEvent.class);
        new TLogRecord.Builder(event.getEventName())
                .setParameter("eventId", event.getEventId())
                .setParameter("format", event.getFormat())
                .setParameter("content", event.getContent())
                .cache(true)
                .create().reportTLog();
    }

    /**
     * Sets the handler of url, replacing an earlier one.
     */
    public static void register(String url, Handler handler) {
        HANDLERS.put(url, handler);
    }

    public static void router(String url, String req) {
        router(url, req, null);
    }

    public static void router(String url, String req, RouterCallback callback) {
        // Without a callback, the answer goes to the PCSDK singleton's sendCB2Unity, bound here
        // when the request starts.
        RouterCallback answer = callback != null ? callback : PCSDK.getInstance()::sendCB2Unity;
        try {
            // An interceptor that claims the request is fully responsible for answering it. The
            // handler map is not consulted.
            if (RouterCompat.intercept(url, req, answer)) {
                return;
            }
            Handler handler = HANDLERS.get(url);
            if (handler == null) {
                answer.onRouterResult(url, error(-1, "no route: " + url));
                return;
            }
            handler.handle(req, answer);
        } catch (RuntimeException e) {
            PGLog.e("router " + url, e);
            answer.onRouterResult(url, error(-1, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Example: an unregistered URL gets error(-1, "no route: " + url), serialised by Results into
     * the answer JSON.
     */
    private static String error(int ret, String msg) {
        return Results.basicJson(Results.defaultError(ret, msg));
    }
}
