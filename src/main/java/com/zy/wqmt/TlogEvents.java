/*
 * Holds the registry of tlog categories: a concurrent queue seeded with six categories in a fixed
 * order, plus the concrete category types. copyEvents snapshots the queue into a LinkedHashSet,
 * which keeps insertion order but merges entries whose type names match under equals. The six
 * seeded type names are all distinct.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TlogEvents {
    /**
     * A concurrent queue lets other threads add categories while a copy is taken.
     */
    public static final Collection<TlogEvent> events = new ConcurrentLinkedQueue<>();

    public static final TlogEvent common = new CommonEvent();
    public static final TlogEvent qos = new QosEvent();
    public static final TlogEvent importance = new ImportantEvent();
    public static final TlogEvent importantJson = new ImportantJsonEvent();


    static {
        events.add(importance);
        events.add(importantJson);
        events.add(TlogEvent.sdkRouter);
        events.add(qos);
        events.add(common);
        events.add(new QosJsonEvent("qos_json"));
    }


    public static Collection<? extends TlogEvent> copyEvents() {
        // Callers get a separate set, so iterating it is not affected by later additions to
        // events.
        return new LinkedHashSet<>(events);
    }

    public static class CommonEvent extends TlogEvent.BaseTlogEvent {

        public CommonEvent() {
            super("Common");
        }
    }

    public static class QosEvent extends TlogEvent.FailureLogEvent {
        public QosEvent() {
            super("Qos");
        }
    }

    public static class ImportantJsonEvent extends TlogEvent.BaseTlogEvent {

        public ImportantJsonEvent() {
            super("TlogJsonTypeImportant");
        }

        @Override
        public int getLimit() {
            // Integer.MAX_VALUE means the record count is never capped in practice.
            return Integer.MAX_VALUE;
        }


        @Override
        public String getTypeName() {
            return "importance_json";
        }
    }


    public static class ImportantEvent extends TlogEvent.BaseTlogEvent {

        public ImportantEvent() {
            // The null name makes toString return null. Equality is unaffected because it uses the
            // type name.
            super(null);
        }

        @Override
        public int getLimit() {
            return Integer.MAX_VALUE;
        }

        @Override
        public String getTypeName() {
            return "importance";
        }
    }

    public static class QosJsonEvent extends TlogEvent.BaseTlogEvent {


        public QosJsonEvent(final String name) {
            super(name);
        }

        @Override
        public boolean isSdkReady() {
            return true;
        }

        @Override
        public int getLimit() {
            ServerConfig serverConfig = PCSDK.getInstance().getServerConfig();
            if (serverConfig == null) {
                return super.getLimit();
            } else {
                final int count = serverConfig.getTlogCount();
                return count > 0 ? count : super.getLimit();
            }
        }

        @Override
        public String getTypeName() {
            return "qos_json";
        }
    }

}
