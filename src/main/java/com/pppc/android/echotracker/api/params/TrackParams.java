/*
 * Immutable holder of one event's properties, built through its Builder because the constructor is
 * package-private.
 */
package com.pppc.android.echotracker.api.params;

import org.json.JSONObject;

/**
 * The properties of one tracked event.
 */
public class TrackParams {

    private final JSONObject properties;

    TrackParams(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public static class Builder {

        /**
         * Stays null unless setProperties is called; EchoTracker then sends only the super
         * properties.
         */
        private JSONObject properties;

        public Builder setProperties(JSONObject properties) {
            this.properties = properties;
            return this;
        }

        public TrackParams build() {
            return new TrackParams(properties);
        }
    }
}
