/*
 * Public API of the event tracker, implemented by EchoTracker: setters for identifiers sent with
 * every event, and a nested supplier of properties merged into each event.
 */
package com.pppc.android.echotracker.api;

import com.pppc.android.echotracker.api.params.TrackParams;

import org.json.JSONObject;

public interface IEchoTracker {

    void setOaid(String oaid);

    void setDeviceId(String deviceId);

    /**
     * The supplier is asked at every track; its properties go with the event's own (which win).
     */
    void registerDynamicSuperProperties(DynamicSuperProperties properties);

    /**
     * The URL events are posted to from now on; an empty one is ignored.
     */
    void updateServerUrl(String serverUrl);

    /**
     * In EchoTracker, params may be null, and then only the super properties are sent.
     */
    void track(String event, TrackParams params);

    interface DynamicSuperProperties {
        JSONObject getDynamicSuperProperties();
    }
}
