/*
 * Base of every answer object; ret and msg are public fields, so fastjson reads and writes them
 * directly, and subclasses add their own keys. A result built with the no-arg constructor has ret
 * 0 and so counts as success until ret is set.
 */
package com.beltador.gamelib.model.bean.result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * A result as the game receives it: {"ret":..,"msg":..}. ret 0 means success.
 */
public class BaseResult {
    public int ret;
    public String msg;

    public BaseResult() {
    }

    public BaseResult(int ret, String msg) {
        this.ret = ret;
        this.msg = msg;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Not serialized, so the JSON holds only the fields.
     */
    @JSONField(serialize = false)
    public boolean isSuccess() {
        return ret == 0;
    }

    /**
     * The JSON of this result with one more top-level key, e.g. {"ret":0,"msg":"","list":[..]}.
     */
    public String toJson(String key, Object value) {
        JSONObject json = (JSONObject) JSON.toJSON(this);
        // put replaces an existing key, so toJson("msg", x) overwrites msg instead of adding a
        // second one.
        json.put(key, value);
        return json.toJSONString();
    }
}
