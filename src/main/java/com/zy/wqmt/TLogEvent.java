/*
 * Plain bean of four fields with a getter and a setter each, with nothing validated or defaulted.
 * content is an Object so that any payload fits, and nothing here ties it to format.
 */
package com.zy.wqmt;

/**
 * One event sent to the route papersdk://internal/tlog (as JSON).
 */
public class TLogEvent {

    private String eventId;
    private String eventName;
    private String format;
    /**
     * Untyped payload; whatever serializes it decides how it appears in the JSON.
     */
    private Object content;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
