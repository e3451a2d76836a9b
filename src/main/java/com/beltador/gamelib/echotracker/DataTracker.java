/*
 * Sends analytics events either through EchoTracker or, when ETUtils reports it disabled, as a
 * TLogEvent handed to PCRouter. The String and Map overloads of track convert their input and
 * funnel into the JSONObject overload, which does the branching; supplementLegacyProperties is
 * applied on the legacy path.
 */
package com.beltador.gamelib.echotracker;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCRouter;
import com.beltador.gamelib.PCSDK;
import com.pppc.android.echotracker.api.EchoTracker;
import com.pppc.android.echotracker.api.params.TrackParams;
import com.pppc.android.echotracker.util.AppUtils;
import com.pppc.android.echotracker.util.SystemUtils;
import com.zy.wqmt.TLogEvent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTracker {
    /**
     * Mutates the passed object in place, overwriting any existing uuid, appName or time keys; a
     * failure partway is logged and leaves the keys written so far.
     */
    public static void supplementLegacyProperties(JSONObject json) {
        try {
            json.put("uuid", UUID.randomUUID().toString());
            json.put("appName", AppUtils.getAppName(PCSDK.getInstance().getApplication()));
            json.put("dtEventTime", SystemUtils.currentTime());
            json.put("eventTimeStamp", SystemUtils.getUtcTimeMillis());
            json.put("flushTime", SystemUtils.getUtcTimeMillis());
        } catch (Throwable t) {
            PGLog.e("supplementLegacyProperties", t);
        }
    }
    public static void track(String key, String properties) {
        // Malformed JSON is logged and the event is dropped.
        try {
            track(key, new JSONObject(properties));
        } catch (JSONException e) {
            PGLog.e("track", e);
        }
    }
    public static void track(String key, Map<String,Object> properties) {
        track(key, (JSONObject) JSONObject.wrap(properties));
    }
    public static void track(String key, JSONObject properties) {
        // A null object becomes an empty one, so both branches still send the event name.
        if (properties == null) {
            properties = new JSONObject();
        }
        if (! ETUtils.enableEchoTracker()) {
            supplementLegacyProperties(properties);
            TLogEvent event = new TLogEvent();
            event.setEventId(key);
            event.setEventName(key);
            event.setFormat("json");
            event.setContent(properties.toString());
            PCRouter.router("papersdk://internal/tlog", JSON.toJSONString(event));
        } else {
            TrackParams params = new TrackParams.Builder().setProperties(properties).build();
            EchoTracker.getInstance().track(key, params);
        }
    }
}
