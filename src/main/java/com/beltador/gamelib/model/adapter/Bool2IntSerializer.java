/*
 * A fastjson writer that turns a flag into 0 or 1; anything but Boolean.TRUE, including null, is
 * written as 0 and never as JSON null.
 */
package com.beltador.gamelib.model.adapter;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.lang.reflect.Type;

/**
 * Writes a boolean flag as an int: true 1, false 0.
 */
public class Bool2IntSerializer implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        serializer.out.writeInt(Boolean.TRUE.equals(object) ? 1 : 0);
    }
}
