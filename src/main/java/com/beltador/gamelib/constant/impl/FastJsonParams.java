package com.beltador.gamelib.constant.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.constant.JsonParams;

/**
 * Wraps a fastjson object; the string constructor parses once, so later reads hit the parsed
 * object.
 */
public class FastJsonParams extends JsonParams {
    public final JSONObject json;
    public FastJsonParams(String json) {
        this.json = JSON.parseObject(json);
    }
    public FastJsonParams(JSONObject json) {
        this.json = json;
    }
    @Override
    public boolean contains(String... keys) {
        // Returns false as soon as any of the given keys is missing; with no keys it returns true.
        for (String key : keys) if (!json.containsKey(key)) return false;
        return true;
    }
    @Override
    public String getString(String key) {
        return json.getString(key);
    }
}
