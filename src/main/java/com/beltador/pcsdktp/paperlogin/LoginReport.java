/*
 * Builds one TLogRecord named LoginUIEvent per call, with a new event id and the given fields;
 * staySec goes out as stayTime and result as eventResult.
 */
package com.beltador.pcsdktp.paperlogin;

import com.zy.wqmt.DataCollector;
import com.zy.wqmt.TLogRecord;

/**
 * The login dialogs' events, sent as tlog records "LoginUIEvent".
 * kind: 1 click, 3 load, 4 unload; staySec: seconds on the page; source: who opened it
 * ("Router_API" for an API call, else "").
 */
public class LoginReport {

    public static void event(String page, String action, int kind, long staySec, String result, String extra) {
        // The six-argument form sends an empty source.
        event(page, action, kind, staySec, result, extra, "");
    }

    public static void event(String page, String action, int kind, long staySec, String result, String extra,
                             String source) {
        // cache(true) is set on every record before create and reportTLog.
        new TLogRecord.Builder("LoginUIEvent")
                .setParameter("eventId", DataCollector.createEventId())
                .setParameter("page", page)
                .setParameter("action", action)
                .setParameter("kind", kind)
                .setParameter("stayTime", staySec)
                .setParameter("eventResult", result)
                .setParameter("extra", extra)
                .setParameter("source", source)
                .cache(true)
                .create().reportTLog();
    }
}
