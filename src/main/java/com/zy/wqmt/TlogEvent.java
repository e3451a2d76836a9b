/*
 * Describes a category of tlog records by its type name, a record limit (1000 by default), an
 * optional upload URL and extra, and flags for whether the SDK is ready and whether the category
 * is enabled. BaseTlogEvent bases equality on the type name. FailureLogEvent takes its limit and
 * enabled state from the server config, and SdkRouterEvent only changes the type name.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;

public interface TlogEvent {


    static final TlogEvent sdkRouter = new SdkRouterEvent("SDKRouterEvent");
    /**
     * These three constants all report the type name "failure_log", so equals treats them as one
     * category despite their different names.
     */
    static final TlogEvent qosLogin = new FailureLogEvent("QOSLogin");
    static final TlogEvent pingTrace = new FailureLogEvent("PingTrace");
    static final TlogEvent packageUpdate = new FailureLogEvent("PackageUpdate");


    default boolean isSdkReady() {
        return PCSDK.getInstance().isInitialized();
    }

    default int getLimit() {
        return 1000;
    }

    String getTypeName();

    default String getUrl() {
        return null;
    }

    default String getExtra() {
        return null;
    }

    default boolean isEnabled() {
        return true;
    }


    public static class BaseTlogEvent implements TlogEvent {

        public String name;

        public BaseTlogEvent(String name) {
            this.name = name;
        }

        /**
         * Equality and hash use only getTypeName, not name, so any TlogEvent with the same type
         * name matches, including implementations outside this hierarchy.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TlogEvent)) {
                return false;
            }
            String typeName = getTypeName();
            if (typeName == null) {
                return ((TlogEvent) obj).getTypeName() == null;
            } else {
                return typeName.equals(((TlogEvent) obj).getTypeName());
            }
        }

        @Override
        public int hashCode() {
            return getTypeName().hashCode();
        }

        @Override
        public String toString() {
            return this.name;
        }

        @Override
        public String getTypeName() {
            return "tlog";
        }
    }


    public static class FailureLogEvent extends BaseTlogEvent {


        public FailureLogEvent(String name) {
            super(name);
        }

        /**
         * Without a server config the limit is 1000. If disableQosTlog is set, it is 0. Otherwise
         * a positive getTlogCount replaces it, e.g. 200 gives 200, while 0 keeps 1000.
         */
        @Override
        public int getLimit() {
            int limit = super.getLimit();
            ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
            if (serverConfig == null) {
                return limit;
            }
            if (serverConfig.disableQosTlog()) {
                limit = 0;
            } else {
                int tlogLimit = serverConfig.getTlogCount();
                if (tlogLimit > 0) {
                    limit = tlogLimit;
                }
            }
            return limit;
        }

        /**
         * A missing server config counts as enabled. Only the disableQosTlog flag turns the
         * category off.
         */
        @Override
        public boolean isEnabled() {
            ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
            return serverConfig == null || !serverConfig.disableQosTlog();
        }

        @Override
        public String getTypeName() {
            return "failure_log";
        }


        @Override
        public String getUrl() {
            return "papersdk://api/tlog/join";
        }
    }

    class SdkRouterEvent extends BaseTlogEvent {

        public SdkRouterEvent(String name) {
            super(name);
        }

        @Override
        public String getTypeName() {
            return "sdk_router";
        }

    }
}
