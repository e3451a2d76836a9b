/*
 * Normalises the monitor list into an array before binding it to the field's declared type, so one
 * adapter serves both field types.
 */
package com.beltador.gamelib.model.adapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

/**
 * Reads a monitor list into the annotated field's own type (NetworkMonitor[] or List<NetCheck>).
 * The server sends it as an array, as a single object, or as either of those inside a JSON
 * string; an empty string or null gives null.
 */
public class NetworkMonitorsAdapter implements ObjectDeserializer {
    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        if (value instanceof String) {
            // JSON text inside a string is parsed here; a blank or whitespace-only string counts
            // as no value.
            String text = ((String) value).trim();
            value = text.isEmpty() ? null : JSON.parse(text);
        }
        if (value == null) {
            return null;
        }
        // A lone object is wrapped, so {"type":1} becomes [{"type":1}].
        if (value instanceof JSONObject) {
            JSONArray array = new JSONArray();
            array.add(value);
            value = array;
        }
        // The round trip through text lets fastjson bind the array to whatever element type the
        // field declares.
        return (T) JSON.parseObject(JSON.toJSONString(value), type);
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LBRACKET;
    }
}
