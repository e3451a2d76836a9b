package com.beltador.gamelib.utils.netdiagnosis;

import com.beltador.gamelib.PCSDK;
import com.beltador.trace.PingResult;
import com.beltador.trace.Trace;
import com.zy.util.DeviceUtil;
import com.zy.util.LogField;

/**
 * One ping diagnosis record. Each field's LogField index, not its place in the source, sets its
 * slot: url is 24 and dnsTime is 23.
 */
public class Ping extends Diagnosis {
    @LogField(0)
    public String table;
    @LogField(1)
    public long eventId;
    @LogField(2)
    public String eventTime;
    @LogField(3)
    public int appId;
    @LogField(4)
    public int platId;
    @LogField(5)
    public int subPlatId;
    @LogField(6)
    public String deviceId;
    @LogField(7)
    public String os;
    @LogField(8)
    public String osVersion;
    @LogField(9)
    public String networkType;
    @LogField(10)
    public String simOperator;
    @LogField(11)
    public int monitor;
    @LogField(12)
    public String host;

    @LogField(13)
    public String hostIp;
    /**
     * -1 marks a value that was never filled in. The hop, route, dns, http and status fields are
     * never set in this class, so they stay -1 or null.
     */
    @LogField(14)
    public int send = -1;
    @LogField(15)
    public int loss = -1;
    @LogField(format = "%.3f", value = 16)
    public double avg = -1;
    @LogField(format = "%.3f", value = 17)
    public double max = -1;
    @LogField(format = "%.3f", value = 18)
    public double min = -1;

    @LogField(19)
    public int totalHops = -1;
    @LogField(20)
    public int currentHop = -1;
    @LogField(21)
    public int isEnd = -1;
    @LogField(22)
    public String route;

    @LogField(24)
    public String url;
    @LogField(format = "%.3f",value = 23)
    public float dnsTime = -1;

    @LogField(25)
    public String method;
    @LogField(format = "%.3f", value = 26)
    public float duration = -1;
    @LogField(27)
    public int statusCode = -1;

    @LogField(28)
    public String e1;
    @LogField(29)
    public String e2;
    @LogField(30)
    public String e3;
    @LogField(31)
    public String e4;
    @LogField(32)
    public String e5;
    @LogField(33)
    public String e6;
    @LogField(34)
    public String e7;
    @LogField(35)
    public String e8;
    @LogField(36)
    public String e9;
    @LogField(37)
    public String e10;


    public Ping(String host) {
        this.host = host;
    }

    @Override
    public void initDeviceData() {
        table = "PingTraceUp";
        eventId = randomId();
        monitor = 1;
        appId = PCSDK.getInstance().getAppId();
        platId = 2;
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
        // host is then replaced by the host the ping result reports, which may differ from the
        // value given to the constructor.
        PingResult ping = Trace.ping(host, null, 4);
        host = ping.getHost();
        hostIp = ping.getIp();
        send = ping.getSendCount();
        // This is a count of lost packets, not a percentage. For example, 4 sent and 3 received
        // gives loss = 1.
        loss = ping.getSendCount() - ping.getRecvCount();
        avg = ping.getTime();
        max = ping.getMax();
        min = ping.getMin();
    }

    @Override
    public void sendLog() {
        // Every call refreshes eventId and eventTime, so each send is a new event. eventTime is
        // taken before the ping runs.
        initDeviceData();
        initDiagnosisData();
        sendToRemoteTlog(NetworkDiagnosis.genLog(this));
    }

    @Override
    public String toString() {
        return "Ping{" +
                "host='" + host + '\'' +
                '}';
    }
}
