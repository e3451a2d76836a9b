/*
 * Builds one ping diagnosis record and ships it as a log line. sendLog first fills the device and
 * app fields with initDeviceData, then runs Trace.ping on host and copies its counts and timings
 * with initDiagnosisData, and finally hands the whole object to NetworkDiagnosis.genLog, whose
 * result goes to sendToRemoteTlog. The route, URL and HTTP fields are never set here, so they keep
 * their ERROR or null defaults.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import com.beltador.gamelib.PCSDK;
import com.beltador.trace.PingResult;
import com.beltador.trace.Trace;
import com.zy.util.DeviceUtil;
import com.zy.analytics.Column;

/**
 * One ping diagnosis record. Each field's Column index, not its place in the source, sets its
 * slot: url is 24 and dnsTime is 23.
 */
public class Ping extends Diagnosis {
    @Column(0)
    public String table;
    @Column(1)
    public long eventId;
    @Column(2)
    public String eventTime;
    @Column(3)
    public int appId;
    @Column(4)
    public int platId;
    @Column(5)
    public int subPlatId;
    @Column(6)
    public String deviceId;
    @Column(7)
    public String os;
    @Column(8)
    public String osVersion;
    @Column(9)
    public String networkType;
    @Column(10)
    public String simOperator;
    @Column(11)
    public int monitor;
    @Column(12)
    public String host;

    @Column(13)
    public String hostIp;
    /**
     * The ERROR defaults stay in place until initDiagnosisData overwrites them with the ping
     * results.
     */
    @Column(14)
    public int send = ERROR;
    @Column(15)
    public int loss = ERROR;
    @Column(format = "%.3f", value = 16)
    public double avg = ERROR;
    @Column(format = "%.3f", value = 17)
    public double max = ERROR;
    @Column(format = "%.3f", value = 18)
    public double min = ERROR;

    @Column(19)
    public int totalHops = ERROR;
    @Column(20)
    public int currentHop = ERROR;
    @Column(21)
    public int isEnd = ERROR;
    @Column(22)
    public String route;

    @Column(24)
    public String url;
    @Column(format = "%.3f",value = 23)
    public float dnsTime = ERROR;

    @Column(25)
    public String method;
    @Column(format = "%.3f", value = 26)
    public float duration = ERROR;
    @Column(27)
    public int statusCode = ERROR;

    @Column(28)
    public String e1;
    @Column(29)
    public String e2;
    @Column(30)
    public String e3;
    @Column(31)
    public String e4;
    @Column(32)
    public String e5;
    @Column(33)
    public String e6;
    @Column(34)
    public String e7;
    @Column(35)
    public String e8;
    @Column(36)
    public String e9;
    @Column(37)
    public String e10;


    /**
     * Only host is stored here; every other field stays unset until sendLog runs both init
     * methods.
     */
    public Ping(String host) {
        this.host = host;
    }

    @Override
    public void initDeviceData() {
        table = "PingTraceUp";
        eventId = randomId();
        monitor = MONITOR_PING;
        appId = PCSDK.getInstance().getAppId();
        platId = PLAT_ID;
        subPlatId = PCSDK.getInstance().getSubPlatId2();
        deviceId = DeviceUtil.DeviceInfo.deviceId();
        os = "android";
        osVersion = DeviceUtil.DeviceInfo.systemVersion();
        networkType = DeviceUtil.NetworkInfo.networkType();
        simOperator = DeviceUtil.NetworkInfo.simOperator();
        eventTime = DeviceUtil.currentTime();
    }

    @Override
    public void initDiagnosisData() {
        // The host in the result replaces the one given to the constructor, so the logged host is
        // whatever the ping reports.
        PingResult ping = Trace.ping(host, null, 4);
        host = ping.getHost();
        hostIp = ping.getIp();
        send = ping.getSendCount();
        // loss is a packet count, not a rate: 4 sent and 3 received gives loss 1.
        loss = ping.getSendCount() - ping.getRecvCount();
        avg = ping.getTime();
        max = ping.getMax();
        min = ping.getMin();
    }

    @Override
    public void sendLog() {
        // Both init steps must come before genLog reads the fields, or the log line would carry
        // the defaults.
        initDeviceData();
        initDiagnosisData();
        sendToRemoteTlog(NetworkDiagnosis.genLog(this));
    }

    @Override
    public String toString() {
        // Only host is printed, not the measured values.
        return "Ping{" +
                "host='" + host + '\'' +
                '}';
    }
}
