/*
 * Base of the account and config answers; ret and msg come from BaseResult.
 */
package com.beltador.gamelib.model.bean;

import com.beltador.gamelib.model.bean.result.BaseResult;

/**
 * The body every server call answers with: ret (0 = success) and msg, plus the real-name status
 * that the real-name calls add. A failed transport gives ret -12 (no network) or -13 (timeout).
 */
public class BaseSvrResult extends BaseResult {
    /**
     * Boxed, so it stays null (and out of the JSON) when the server sends none.
     */
    public Integer authstatus;

    /**
     * Null when absent. QueryRNResult does not extend this class and keeps its own int authstatus,
     * which reads 0 instead.
     */
    public Integer getAuthstatus() {
        return authstatus;
    }

    public void setAuthstatus(Integer authstatus) {
        this.authstatus = authstatus;
    }
}
