/*
 * Runs the NetworkDiagnosis monitors configured through PCSDK's ServerConfig and reads the tlog
 * rows they post to a local GameServer. configure replaces the config with a network_monitor array
 * and a tlog URL on that server; setUp starts with an empty array so nothing runs until a test
 * sets monitors. row polls the server's rows for a 38-column row of a given monitor type (column
 * 11) and optionally route (column 22). One test starts ping, mtr and cdn monitors, checks their
 * columns, stops them and checks no more rows arrive; the other feeds a trace callback by hand.
 */
package com.beltador.gamelib.utils.netdiagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.beltador.gamelib.utils.RetrofitClientManager;
import com.beltador.trace.TraceRouteCallback;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;
import stubserver.TlogHandler;

/**
 * The monitors against loopback and the server stand-in; needs the system's ping.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosisTest {

    private GameServer server;
    /**
     * Query strings received on /cdn, to check that the monitor's params were sent.
     */
    private final List<String> cdnQueries = new CopyOnWriteArrayList<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new GameServer().handle("/cdn", ex -> {
            cdnQueries.add(ex.getRequestURI().getQuery());
            GameServer.reply(ex, "{}");
        });
        server.start(0);
        base = "http://127.0.0.1:" + server.getPort();
        Application app = RuntimeEnvironment.getApplication();
        PCSDK.getInstance().setApplication(app);
        PCPrefer.initialize(app);
        RetrofitClientManager.setupRetrofitClient(app);
        configure("[]");
    }

    @After
    public void tearDown() {
        NetworkDiagnosis.stop();
        // Clears the config so the next test inherits no monitors.
        PCSDK.getInstance().setServerConfig(null);
        server.stop();
    }

    private void configure(String monitors) {
        PCSDK.getInstance().setServerConfig(JSON.parseObject("{\"send_tlog_url\":\"" + base + TlogHandler.PATH
                + "\",\"network_monitor\":" + monitors + "}", ServerConfig.class));
    }

    /** The columns of the first row of that monitor (1 ping, 2 mtr hop, 3 cdn) and route. */
    private String[] row(String monitor, String route) throws InterruptedException {
        // 1000 rounds of 20 ms, about 20 s, since monitors post from their own threads.
        for (int i = 0; i < 1000; i++) {
            for (String row : server.tlog.rows) {
                // Limit -1 keeps trailing empty columns, so the count stays 38.
                String[] cols = row.split("\\|", -1);
                if (cols.length == 38 && cols[11].equals(monitor) && (route == null || cols[22].equals(route))) {
                    return cols;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no row of monitor " + monitor + " in " + server.tlog.rows);
    }

    @Test
    public void monitorsPostMeasuredRowsUntilStopped() throws Exception {
        // the ping has no interval: it runs once, and the others are still scheduled
        configure("[{type:1,dest:'127.0.0.1',rate:1000},"
                + "{type:2,dest:'localhost',rate:1000,timeinterval:1},"
                + "{type:3,dest:'" + base + "/cdn',method:'get',params:{q:'7'},rate:1000,timeinterval:1}]");
        NetworkDiagnosis.start();

        String[] ping = row("1", null);
        assertEquals("PingTraceUp", ping[0]);
        assertEquals("10001", ping[3]);
        assertEquals("127.0.0.1|4|0", ping[13] + "|" + ping[14] + "|" + ping[15]);
        // Column 16 must be non-negative and column 17 at least column 18.
        assertTrue(Double.parseDouble(ping[16]) >= 0 && Double.parseDouble(ping[17]) >= Double.parseDouble(ping[18]));

        // the one hop of a loopback trace is its end
        String[] hop = row("2", null);
        assertEquals("localhost|127.0.0.1|4|0", hop[12] + "|" + hop[13] + "|" + hop[14] + "|" + hop[15]);
        assertEquals("1|1|1|127.0.0.1", hop[19] + "|" + hop[20] + "|" + hop[21] + "|" + hop[22]);
        assertTrue(Double.parseDouble(hop[16]) >= 0);

        String[] cdn = row("3", null);
        // The cdn row records the host, its address, method GET and status 200.
        assertEquals("127.0.0.1|127.0.0.1|GET|200", cdn[12] + "|" + cdn[13] + "|" + cdn[25] + "|" + cdn[27]);
        assertTrue(Float.parseFloat(cdn[23]) >= 0 && Float.parseFloat(cdn[26]) > 0);
        // params {q:'7'} reach the server as the query q=7.
        assertTrue(cdnQueries.contains("q=7"));

        NetworkDiagnosis.stop();
        // stop shuts the executor down; waits up to 30 s for running monitors to finish.
        assertTrue(NetworkDiagnosis.executor.awaitTermination(30, TimeUnit.SECONDS));
        int posted = server.tlog.rows.size();
        // 2.5 s is longer than the 1 s intervals, so a monitor still scheduled would have posted
        // more rows.
        Thread.sleep(2500);
        assertEquals(posted, server.tlog.rows.size());
    }

    @Test
    public void traceShortOfItsTargetKeepsEveryAnsweredHop() throws Exception {
        // MtrTraceCallback is an inner class, so its constructor takes the owning Mtr and must be
        // made accessible.
        Constructor<Mtr.MtrTraceCallback> make = Mtr.MtrTraceCallback.class.getDeclaredConstructor(Mtr.class);
        make.setAccessible(true);
        TraceRouteCallback trace = make.newInstance(new Mtr("127.0.0.9"));
        trace.onHeader("127.0.0.9", "127.0.0.9", 64, 84);
        trace.onRoute(1, "127.0.0.2", "127.0.0.2", true);
        trace.onRoute(2, "127.0.0.3", "127.0.0.3", true);
        trace.onFinished(0, "");

        // no run of 15 silent hops: the last answered hop stays
        String[] last = row("2", "127.0.0.3");
        assertEquals("2|2|0", last[19] + "|" + last[20] + "|" + last[21]);
    }
}
