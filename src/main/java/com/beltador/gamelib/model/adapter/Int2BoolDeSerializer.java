/*
 * A fastjson reader that takes whatever token comes next and converts it through
 * TypeUtils.castToBoolean.
 */
package com.beltador.gamelib.model.adapter;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;

/**
 * Reads an int flag as a boolean: 1 is true, anything else (and null) false. "true"/"false" and
 * real booleans are read as they are.
 */
public class Int2BoolDeSerializer implements ObjectDeserializer {
    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Boolean value = TypeUtils.castToBoolean(parser.parse());
        // A null from the cast becomes false, so the field always receives a non-null Boolean; a
        // JSON null, for example, reads as false.
        return (T) Boolean.valueOf(value != null && value);
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }
}
