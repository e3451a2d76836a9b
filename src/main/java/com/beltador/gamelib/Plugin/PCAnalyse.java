/*
 * Builds tlog records for SDK-level events (game open, charge result and routed-request steps) and
 * passes each one to TLogRecord for reporting. Every record gets a fresh event id from
 * DataCollector and is marked for caching under a cache type, so it waits until PCSDK's init has
 * succeeded. The calls are fire-and-forget and return nothing.
 */
package com.beltador.gamelib.Plugin;

import android.app.Application;

import com.beltador.compat.login.LoginCompat;
import com.beltador.gamelib.model.bean.ChargeEntity;
import com.beltador.gamelib.model.bean.OrderInfo;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.gamelib.sdk.Sdk;
import com.zy.wqmt.DataCollector;
import com.zy.wqmt.TLogRecord;
import com.zy.wqmt.TlogEvent;
import com.zy.wqmt.TlogEvents;

/**
 * The SDK's own reports, sent as tlog records.
 */
public class PCAnalyse {

    /**
     * An eagerly created instance that holds no state of its own.
     */
    private static final PCAnalyse INSTANCE = new PCAnalyse();

    public static PCAnalyse getInstance() {
        return INSTANCE;
    }

    /**
     * The game opened: sent once the server config is in place, with the time the SDK's start took.
     */
    public void sendOpenGameTLog(Application application) {
        // costTime is measured in milliseconds since Sdk's recorded start. Example: a start of
        // 1000 and a current time of 1850 give 850.
        new TLogRecord.Builder("OpenGame")
                .setParameter("eventId", DataCollector.createEventId())
                .setParameter("packageName", application.getPackageName())
                .setParameter("startTime", Sdk.getSdkTimeMillis())
                .setParameter("costTime", System.currentTimeMillis() - Sdk.getSdkTimeMillis())
                .cache(true).setCacheType(TlogEvents.importance)
                .create().reportTLog();
    }

    /**
     * A pay result: payWay is the pay SDK (1 Alipay), resultStatus its result code.
     */
    public void sendChargeTLog(ChargeEntity charge, int payWay, int resultStatus) {
        // Either part may be null. The order id, product id and price are then sent as empty
        // strings rather than failing, but charge itself must not be null.
        PayData payData = charge.getPaydata();
        OrderInfo orderInfo = charge.getOrderInfo();
        new TLogRecord.Builder("ChargeEvent")
                .setParameter("eventId", DataCollector.createEventId())
                .setParameter("orderId", orderInfo == null ? "" : orderInfo.getOrderId())
                .setParameter("chargeType", charge.getChargeType())
                .setParameter("productId", payData == null ? "" : payData.getProductId())
                .setParameter("price", payData == null ? "" : payData.getPrice())
                .setParameter("payWay", payWay)
                .setParameter("eventResult", resultStatus)
                .cache(true).setCacheType(TlogEvents.importance)
                .create().reportTLog();
    }

    /**
     * A step of a routed request: event is the kind (e.g. "Login"), result "success" or "fail".
     */
    public void routerReport(String url, String event, String result, String extra, int accountType, int loginType) {
        // The event kind goes in the field eventValue7. The record is cached under
        // TlogEvent.sdkRouter rather than under importance.
        new TLogRecord.Builder("SDKRouterEvent")
                .setParameter("eventId", DataCollector.createEventId())
                .setParameter("routerName", url)
                .setParameter("eventResult", result)
                .setParameter("extra", extra)
                .setParameter("accountType", accountType)
                .setParameter("loginType", loginType)
                .setParameter("eventValue7", event)
                .cache(true).setCacheType(TlogEvent.sdkRouter)
                .create().reportTLog();
    }

    /**
     * A step of the login dialogs, reported on the login route.
     */
    public void routerReport(String event, String result, String extra, int accountType, int loginType) {
        // Fixes the route to LoginCompat.LOGIN_URL, so the steps of the login dialogs are grouped
        // with the login request.
        routerReport(LoginCompat.LOGIN_URL, event, result, extra, accountType, loginType);
    }
}
