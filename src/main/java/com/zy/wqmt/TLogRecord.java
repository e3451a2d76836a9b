/*
 * The Builder collects a name, ordered parameters, a cache flag and an event kind, and create
 * stamps the record with a fresh event id. reportTLog checks the kind, builds the JSON line
 * through GENERATOR and runs it through the converter between its before and after hooks. It then
 * enqueues the record in TlogDispatcher, which uploads the stored content, not the parameters.
 * Records rebuilt from the cache carry only an id, a kind and content.
 */
package com.zy.wqmt;

import com.alibaba.fastjson.JSONObject;
import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.function.Converter;
import com.beltador.gamelib.utils.tlog.api.ITLogGenerator;
import com.beltador.gamelib.utils.tlog.secure.TlogEncrypt;
import com.zy.util.DeviceUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tlog line: an event name and its parameters, of one event kind ({@link TlogEvent}).
 * {@link #reportTLog()} turns it into a JSON line, passes it through the tlog converter
 * (encryption) and hands it to {@link TlogDispatcher}.
 */
public class TLogRecord {

    /**
     * The line: eventName, eventType (the kind's type name), eventTime, deviceId, then the
     * parameters in the order they were set.
     */
    static final ITLogGenerator GENERATOR = record -> {
        // The true flag makes fastjson keep insertion order, so the four fixed keys come first. A
        // parameter with one of those names overwrites that value in place, so
        // setParameter("eventTime", x) replaces the timestamp.
        JSONObject line = new JSONObject(true);
        line.put("eventName", record.eventName);
        line.put("eventType", record.type.getTypeName());
        line.put("eventTime", DeviceUtil.currentTime());
        line.put("deviceId", DeviceIdProvider.getId());
        line.putAll(record.parameters);
        return line.toJSONString();
    };

    final long id;
    final String eventName;
    final Map<String, Object> parameters;
    final boolean cache;
    final TlogEvent type;
    /**
     * The line as it is uploaded (after the converter); set by reportTLog or read from the cache.
     */
    volatile String content;

    /**
     * Package-private, so records come only from the Builder or the dispatcher's cache load; the
     * parameters map is stored as passed.
     */
    TLogRecord(long id, String eventName, Map<String, Object> parameters, boolean cache, TlogEvent type) {
        this.id = id;
        this.eventName = eventName;
        this.parameters = parameters;
        this.cache = cache;
        this.type = type;
    }

    /**
     * Sends the record, unless its kind is disabled. {@link TlogDispatcher} then applies the kind's
     * limit and readiness.
     */
    public void reportTLog() {
        if (!type.isEnabled()) {
            PGLog.d("tlog " + eventName + " dropped: " + type.getTypeName() + " is disabled");
            return;
        }
        Converter<String, String> converter = TlogEncrypt.getLogConverter();
        // The hooks run around apply with this record, and apply receives the generated JSON line.
        converter.beforeTLog(this);
        content = converter.apply(GENERATOR.create(this));
        converter.afterTLog(this);
        // A null from the converter stops here, so the dispatcher never holds a record without
        // content.
        if (content == null) {
            PGLog.e("tlog " + eventName + " dropped: the converter gave nothing");
            return;
        }
        TlogDispatcher.INSTANCE.enqueue(this);
    }

    /**
     * Sends the records held back (cached, or waiting for the SDK) whose kind is now ready; called
     * once the server config is in place and when the SDK's init is done.
     */
    public static void checkCachedLog() {
        TlogDispatcher.INSTANCE.flush();
    }

    public static class Builder {

        private final String eventName;
        /**
         * LinkedHashMap keeps the order in which keys were set, and the line reproduces it; a key
         * set twice keeps its first position with the last value.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private boolean cache;
        private TlogEvent type = TlogEvents.common;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder setParameter(String key, Object value) {
            parameters.put(key, value);
            return this;
        }

        /**
         * A cached record is kept (also across restarts) until it has been uploaded.
         */
        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        /**
         * The event kind; {@link TlogEvents#common} by default.
         */
        public Builder setCacheType(TlogEvent type) {
            this.type = type;
            return this;
        }

        public TLogRecord create() {
            // Copies the parameters, so the Builder can be changed or reused without altering
            // records already created.
            return new TLogRecord(DataCollector.createEventId(), eventName, new LinkedHashMap<>(parameters), cache, type);
        }
    }
}
