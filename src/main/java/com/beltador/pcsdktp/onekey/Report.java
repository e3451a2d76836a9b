/*
 * Sends one TLogRecord named PhoneAuthEvent per number-auth answer, carrying a new event id, the
 * operation type and the answer's code and message.
 */
package com.beltador.pcsdktp.onekey;

import com.mobile.auth.gatewayauth.model.TokenRet;
import com.zy.wqmt.DataCollector;
import com.zy.wqmt.TLogRecord;

/**
 * The number-auth answers of the phone/automatic routes, sent as tlog records "PhoneAuthEvent".
 */
public class Report {

    /** opType 0 check, 1 login; tokenRet null when the answer was unreadable. */
    public static void authEvent(int opType, TokenRet tokenRet) {
        // A null tokenRet gives an empty code and the msg "unreadable"; cache(true) is set on the
        // builder before create and reportTLog.
        new TLogRecord.Builder("PhoneAuthEvent")
                .setParameter("eventId", DataCollector.createEventId())
                .setParameter("opType", opType)
                .setParameter("code", tokenRet == null ? "" : tokenRet.getCode())
                .setParameter("msg", tokenRet == null ? "unreadable" : tokenRet.getMsg())
                .cache(true)
                .create().reportTLog();
    }
}
