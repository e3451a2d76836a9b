/*
 * Permission state as three boolean flags exchanged as JSON. Each flag is read through
 * Int2BoolDeSerializer and written through Bool2IntSerializer. setAsk and setGranted return this
 * so they can be chained; setRequested returns void.
 */
package com.beltador.gamelib.model.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.beltador.gamelib.model.adapter.Bool2IntSerializer;
import com.beltador.gamelib.model.adapter.Int2BoolDeSerializer;

public class PermissionInfo {
    /**
     * Set only through setRequested or the JSON reader; neither constructor touches it, so it
     * starts false.
     */
    @JSONField(name = "isRequested",deserializeUsing = Int2BoolDeSerializer.class, serializeUsing = Bool2IntSerializer.class)
    public boolean isRequested;

    /**
     * The field is named granted, but its JSON key is response.
     */
    @JSONField(name = "response",deserializeUsing = Int2BoolDeSerializer.class, serializeUsing = Bool2IntSerializer.class)
    public boolean granted;
    @JSONField(name = "ask",deserializeUsing = Int2BoolDeSerializer.class, serializeUsing = Bool2IntSerializer.class)
    public boolean ask;

    public PermissionInfo(){}

    /**
     * isRequested keeps its default false here.
     */
    public PermissionInfo(boolean granted, boolean ask) {
        this.granted = granted;
        this.ask = ask;
    }

    public boolean isAsk() {
        return ask;
    }

    public boolean isGranted() {
        return granted;
    }

    public boolean isRequested() {
        return isRequested;
    }

    /**
     * Returns this for chaining, e.g. new PermissionInfo().setGranted(true).setAsk(false).
     */
    public PermissionInfo setAsk(boolean ask) {
        this.ask = ask;
        return this;
    }

    public PermissionInfo setGranted(boolean granted) {
        this.granted = granted;
        return this;
    }


    public void setRequested(boolean requested) {
        isRequested = requested;
    }
}
