/*
 * Parses ServerConfig with fastjson and checks its rules: defaults for missing keys, only 1
 * counting as on for flags, a negative tlog cache count clamped to 0, and monitor lists read from
 * a JSON string, a single object or an array.
 */
package com.beltador.gamelib.model.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

public class ServerConfigTest {

    private static ServerConfig parse(String json) {
        return JSON.parseObject(json, ServerConfig.class);
    }

    @Test
    public void defaultsHoldWhenKeysAreMissing() {
        ServerConfig config = parse("{}");
        assertTrue(config.isAntiAddictionOpen());
        assertTrue(config.isEchoTrackerEnabled());
        assertTrue(config.disableQosTlog());
        assertEquals(360, config.getRefreshTokenCountdown());
    }

    @Test
    public void onlyExactlyOneCountsAsOn() {
        // 2 and 0 both count as off; qostlog 1 makes disableQosTlog false.
        ServerConfig config = parse("{\"ps_anti_addiction_open\":2,\"trackEnabled\":0,\"qostlog\":1}");
        assertFalse(config.isAntiAddictionOpen());
        assertFalse(config.isEchoTrackerEnabled());
        assertFalse(config.disableQosTlog());
    }

    @Test
    public void negativeTlogCountClampsToZero() {
        // -5 becomes 0, and 20 is kept.
        assertEquals(0, parse("{\"qostlog_cache_count\":-5}").getTlogCount());
        assertEquals(20, parse("{\"qostlog_cache_count\":20}").getTlogCount());
    }

    @Test
    public void monitorsParseFromStringObjectOrArray() {
        String array = "[{\"type\":3,\"dest\":\"http://127.0.0.1/\",\"method\":\"post\",\"params\":{\"a\":\"b\"}}]";
        // network_monitor is a JSON string holding the array, netDiagnosis is a single object and
        // netDiagnosis2 is a two-element array; all three still parse.
        ServerConfig config = parse("{\"network_monitor\":" + JSON.toJSONString(array)
                + ",\"netDiagnosis\":{\"type\":1,\"dest\":\"127.0.0.1\"}"
                + ",\"netDiagnosis2\":[{},{}]}");
        NetworkMonitor monitor = config.getNetworkMonitors()[0];
        assertEquals(NetworkMonitor.MonitorType.CDN, NetworkMonitor.MonitorType.of(monitor.type));
        assertEquals(NetworkMonitor.CdnMethod.POST, NetworkMonitor.CdnMethod.of(monitor.method));
        assertEquals("b", monitor.params.get("a"));
        assertEquals("127.0.0.1", config.getNetworkDiagnosis()[0].dest);
        assertEquals(2, config.getData().size());
        // An empty string for network_monitor gives null, not an empty array.
        assertNull(parse("{\"network_monitor\":\"\"}").getNetworkMonitors());
    }
}
