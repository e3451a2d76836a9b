/*
 * Traces the route to a host with the traceroute command and reports one row per hop with an IP to
 * remote tlog. sendLog starts the trace with an MtrTraceCallback: onHeader records the target,
 * onRoute appends a hop object to Q for each call flagged end, and onFinished trims Q and starts a
 * BackgroundPing thread. That thread pings each hop, sends its row, clears Q and signals
 * notFinished, while sendLog waits under lock until pinged is set. All rows of one trace share mId
 * and mtrEventTime, and the hops are separate Mtr instances that only carry row data.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import com.beltador.gamelib.PCSDK;
import com.beltador.trace.PingResult;
import com.beltador.trace.Trace;
import com.beltador.trace.TraceRoute;
import com.beltador.trace.TraceRouteCallback;
import com.zy.analytics.AnalyticsSdk;
import com.zy.analytics.Column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Mtr extends Diagnosis {
    /**
     * Max TTL passed to traceroute.
     */
    public static final int TRACE_TTL = 64;

    /**
     * Passed as -q, so traceroute sends one probe per hop.
     */
    public static final int REQUIRES = 1;

    /**
     * Passed as -w, so traceroute waits up to one second for each probe reply.
     */
    public static final int TIMEOUT = 1;

    public static final int MAX_LOST_COUNT = 15;

    public static final boolean USE_COMMON_TIME = true;

    /**
     * Event id and time shared by all hops of one trace.
     */
    public transient long mId;
    public transient String mtrEventTime;

    // table head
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

    // Mtr specific
    /**
     * 目标服务器的域名.
     */
    @Column(12)
    public String host;
    @Column(13)
    public String hostIp;
    /**
     * 发送的icmp包总数.
     */
    @Column(14)
    public int send = ERROR;
    /**
     * 丢失包总数.
     */
    @Column(15)
    public int loss = ERROR;
    /**
     * 平均ICMP延迟.
     */
    @Column(value = 16, format = FMT)
    public double avg = ERROR;
    /**
     * 最大ICMP延迟.
     */
    @Column(value = 17, format = FMT)
    public double max = ERROR;
    /**
     * 最小ICMP延迟.
     */
    @Column(value = 18, format = FMT)
    public double min = ERROR;
    /**
     * 总节点数.
     */
    @Column(19)
    public int totalHops = ERROR;
    /**
     * 当前ttl值(当前节点).
     */
    @Column(20)
    public int currentHop = ERROR;
    /**
     * 是否是最后一个节点.
     */
    @Column(21)
    public int isEnd = ERROR;
    /**
     * route
     */
    @Column(22)
    public String route;

    // http specific
    @Column(23)
    public float dnsTime = ERROR;
    @Column(24)
    public String url;
    @Column(25)
    public String method;
    @Column(26)
    public float duration = ERROR;
    @Column(27)
    public int statusCode = ERROR;

    /**
     * extra is reserved.
     */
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

    public static final int TRACE_UNINITIALIZED = -1;
    public static final int TRACE_ICMP = 1;
    public static final int TRACE_UDP = 2;
    /**
     * Static and volatile, so the probe method chosen by the first trace is shared by every later
     * Mtr instance in the process.
     */
    public static transient volatile int traceMethod = TRACE_UNINITIALIZED;

    public Mtr(String host) {
        this.host = host;
    }

    /**
     * Leaves eventId alone. BackgroundPing sets it, and also overwrites the eventTime written here
     * with the trace's shared time.
     */
    @Override
    public void initDeviceData() {
        table = TB_NAME;
        monitor = MONITOR_MTR;
        appId = PCSDK.getInstance().getAppId();
        platId = PLAT_ID;
        subPlatId = PCSDK.getInstance().getSubPlatId2();
        deviceId = AnalyticsSdk.DeviceIdentifier.deviceId();
        os = OS;
        osVersion = AnalyticsSdk.DeviceIdentifier.systemVersion();
        networkType = AnalyticsSdk.network.networkType();
        simOperator = AnalyticsSdk.network.simOperator();
        eventTime = AnalyticsSdk.currentTime();
    }

    /**
     * Finds the first hop whose route equals the target IP from onHeader and, as a side effect,
     * marks that hop as the end. Returns -1 when no hop matches.
     */
    private int targetHostIndex(String ip) {
        for (int i = 0; i < Q.size(); i++) {
            Mtr hop = Q.get(i);
            if (hop == null) {
                continue;
            }
            if (hop.route.equals(ip)) {
                hop.isEnd = TRUE;
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops every hop after index and keeps index + 1 entries: with 10 hops and the target at
     * index 6, hops 7 to 9 go and 7 remain.
     */
    private void trunkReached(int index) {
        Iterator<Mtr> iterator = Q.iterator();
        int idx = -1;
        while (iterator.hasNext()) {
            idx++;
            iterator.next();
            if (idx > index) {
                // only trunk the hops that beyond the target host
                iterator.remove();
            }
        }
    }

    /**
     * MAX_LOST_COUNT times uninterrupted lost means unreachable on the subsequent route
     */
    private void trunkUnreached() {
        // Finds the first run of MAX_LOST_COUNT consecutive hops without an IP and cuts Q from the
        // start of that run. With IPs at 0 to 4 and none at 5 to 19, the count reaches 15 at i =
        // 19, so severIndex = 19 - 15 + 1 = 5 and five hops remain. Without such a run, severIndex
        // stays -1 and Q is untouched.
        int idx = -1;
        int severIndex = -1;
        int contLostCount = 0;
        for (int i = 0; i < Q.size(); i++) {
            Mtr hop = Q.get(i);
            if (hop == null || !isIp(hop.route)) {
                contLostCount++;
            } else {
                contLostCount = 0;
            }
            if (contLostCount == MAX_LOST_COUNT) {
                severIndex = i - MAX_LOST_COUNT + 1;
                break;
            }
        }
        Iterator<Mtr> iterator = Q.iterator();
        while (severIndex >= 0 && iterator.hasNext()) {
            idx++;
            iterator.next();
            if (idx >= severIndex) {
                iterator.remove();
            }
        }
    }

    /**
     * Fills Q of the enclosing Mtr. The ttl, host and IP stored by onHeader are copied into each
     * hop that onRoute builds.
     */
    public class MtrTraceCallback implements TraceRouteCallback {
        public volatile int hops;
        public volatile String host;
        public volatile String hostIp;

        private MtrTraceCallback() {
        }

        @Override
        public void onHeader(String host, String ip, int ttl, int length) {
            log("onHeader: trace %s(%s) %d hops, %d bytes", host, ip, ttl, length);
            this.hops = ttl;
            this.host = host;
            this.hostIp = ip;
        }

        @Override
        public void onRoute(int index, String host, String line, boolean end) {
            log("onRoute: ttl=%d, %s(%s) first=%s", index, host, line, end);
            // Only calls with end set produce a hop. Each hop takes currentHop from index and
            // starts with isEnd FALSE until targetHostIndex marks the target.
            if (!end) {
                return;
            }
            Mtr hop = new Mtr(this.host);
            hop.route = line;
            hop.totalHops = this.hops;
            hop.currentHop = index;
            hop.hostIp = this.hostIp;
            hop.isEnd = FALSE;
            Q.add(hop);
        }

        @Override
        public void onFinished(int code, String result) {
            log("code=%d, result=%s", code, result);
            // Trimming depends on whether the target answered. If it did, the hops past it are
            // dropped; otherwise the tail after a long stretch without IPs is dropped.
            int idx = targetHostIndex(hostIp);
            if (idx >= 0) {
                trunkReached(idx);
            } else {
                trunkUnreached();
            }

            // Replaces the ttl that onRoute copied from onHeader with the trimmed hop count.
            for (Mtr hop : Q) {
                hop.totalHops = Q.size();
            }

            // Pinging runs on its own thread, so this callback does not wait for it; sendLog stays
            // blocked until that thread signals.
            new Thread(new BackgroundPing(), "Mtr-Ping").start();
        }
    }

    public class BackgroundPing implements Runnable {
        private BackgroundPing() {
        }

        @Override
        public void run() {
            // Read once before the loop, so every row reports the same total.
            int hopSize = Q.size();
            for (Mtr hop : Q) {
                try {
                    // Locking on the class object lets only one hop be pinged at a time across all
                    // Mtr instances. The send happens outside the lock.
                    synchronized (BackgroundPing.class) {
                        hop.initDeviceData();

                        // Set after initDeviceData, which writes its own eventTime, so that all
                        // rows of this trace carry one id and one time.
                        hop.eventTime = mtrEventTime;
                        hop.eventId = mId;

                        // Hops without an IP are skipped and never sent, so the number of rows can
                        // be below totalHops.
                        if (!isIp(hop.route)) {
                            continue;
                        }
                        PingResult result = Trace.ping(hop.route);
                        hop.totalHops = hopSize;
                        hop.send = result.getSendCount();
                        // Loss is sent minus received: 4 sent and 3 received gives 1. max and min
                        // are never set and stay ERROR.
                        hop.loss = result.getSendCount() - result.getRecvCount();
                        hop.avg = result.getTime();
                    }
                    sendToRemoteTlog(NetworkDiagnosis.genLog(hop));
                } catch (Exception e) {
                    // A failure on one hop is printed and the loop moves on to the next hop.
                    e.printStackTrace();
                }
            }
            // Emptied before signalling, so no hops are left over when sendLog returns.
            Q.clear();

            lock.lock();
            try {
                pinged = true;
                notFinished.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Hop rows of the current trace, added by the traceroute callbacks and drained by
     * BackgroundPing. lock and notFinished let BackgroundPing wake the thread blocked in sendLog.
     */
    public final transient List<Mtr> Q = Collections.synchronizedList(new ArrayList<>(128));
    public final transient ReentrantLock lock = new ReentrantLock();
    public final transient Condition notFinished = lock.newCondition();
    // Set by BackgroundPing under the lock, so a signal sent before sendLog waits is not lost.
    public transient boolean pinged;

    @Override
    public void sendLog() {
        log("mtr-sendLog start");
        // One id and one time per trace, copied to every hop row by BackgroundPing.
        mId = randomId();
        mtrEventTime = AnalyticsSdk.currentTime();

        MtrTraceCallback routeCallback = new MtrTraceCallback();
        // Reset before the trace starts, so a true left by an earlier run on this instance cannot
        // skip the wait below.
        pinged = false;

        // On the first call in the process the trace runs with ICMP, and its result code decides
        // the method for all later calls: 0 keeps ICMP, anything else switches to UDP.
        if (traceMethod == TRACE_UNINITIALIZED) {
            // try ICMP first and remember which method is used from now on
            if (TraceRoute.traceRoute(cli(true), routeCallback).getCode() == 0) {
                traceMethod = TRACE_ICMP;
            } else {
                traceMethod = TRACE_UDP;
            }
        } else {
            TraceRoute.traceRoute(cli(traceMethod == TRACE_ICMP), routeCallback);
        }

        lock.lock();
        try {
            // Blocks the executor thread until BackgroundPing has signalled.
            while (!pinged) notFinished.await();
            log("mtr-sendLog finish");
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "Mtr{" +
                "host='" + host + '\'' +
                '}';
    }

    /**
     * Builds the traceroute argument list, e.g. traceroute -I -m 64 -q 1 -w 1 host for ICMP.
     * Without -I, traceroute sends its default UDP probes.
     */
    private String[] cli(boolean icmp) {
        if (icmp) {
            return new String[]{"traceroute", "-I", "-m", String.valueOf(TRACE_TTL), "-q", String.valueOf(REQUIRES), "-w", String.valueOf(TIMEOUT), host};
        }
        return new String[]{"traceroute", "-m", String.valueOf(TRACE_TTL), "-q", String.valueOf(REQUIRES), "-w", String.valueOf(TIMEOUT), host};
    }
}
