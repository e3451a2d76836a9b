/*
 * Base type and shared helpers for the network diagnoses. Subclasses override initDeviceData,
 * initDiagnosisData and sendLog, whose base versions do nothing, and use the constants here for
 * table name, monitor type, number format and the ERROR marker. Results go out through
 * sendToRemoteTlog, which also writes them to the local debug log.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import android.text.TextUtils;

import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.api.TlogApi;

import io.reactivex.internal.functions.Functions;

import java.util.Random;

/**
 * <p>
 * 网络检测, 检测结果将被上报到remote tlog. 检测条目基于Ping与mtr.
 *
 */
public class Diagnosis {
    public static final String OS = "android";
    public static final String TB_NAME = "PingTraceUp";
    public static final String FMT = "%.3f";
    public static final String PATTERN_IP = "(\\d{1,3}\\.){3}\\d{1,3}";
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PLAT_ID = 2;
    public static final int MONITOR_PING = 1;
    public static final int MONITOR_MTR = 2;
    public static final int MONITOR_HTTP = 3;
    /**
     * Default for numeric columns that a diagnosis did not measure, so an unset value shows as -1
     * in the row.
     */
    public static final int ERROR = -1;

    public static void sendToRemoteTlog(String content) {
        PGLog.d(content);
        if (TextUtils.isEmpty(PCSDK.getInstance().getTlogUrl())) {
            return;
        }
        // Nothing is posted when no tlog URL is configured. The post's result and any error go to
        // empty consumers, so failures are ignored.
        RetrofitClient.create(TlogApi.class).post(
                PCSDK.getInstance().getTlogUrl(), content
        ).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    public static boolean isIp(String ip) {
        return null != ip && ip.matches(PATTERN_IP);
    }

    public static void log(String fmt, Object... args) {
        PGLog.d(String.format(fmt, args));
    }

    public static long randomId() {
        return new Random().nextLong();
    }

    public void initDeviceData() {
    }

    public void initDiagnosisData() {
    }

    public void sendLog() {
    }
}
