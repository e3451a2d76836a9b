/*
 * Builds a fresh map of the common request parameters on each call, with a sign computed from only
 * those values.
 */
package com.beltador.gamelib.utils;

import com.beltador.gamelib.PCSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * The common parameters of a signed server request: the game's identity, the time and a sign over
 * just these (md5 of appid, channel, subplatid, ts and the app key), so callers add their own
 * parameters to the map afterwards.
 */
public class UrlSignUtils {

    public static Map<String, String> signMap() {
        PCSDK pcsdk = PCSDK.getInstance();
        Map<String, String> map = new HashMap<>();
        map.put("appid", String.valueOf(pcsdk.getAppId()));
        map.put("channel", pcsdk.getChannel());
        map.put("subplatid", pcsdk.getSubPlatId());
        // Seconds since the epoch.
        map.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        // The values are joined with no separator: appid 7, channel "a", subplatid "b" and ts 100
        // hash "7ab100" followed by the app key. A null channel joins as "null".
        map.put("sign", EncryptUtils.md5(map.get("appid") + map.get("channel") + map.get("subplatid")
                + map.get("ts") + pcsdk.getAppKey()));
        return map;
    }
}
