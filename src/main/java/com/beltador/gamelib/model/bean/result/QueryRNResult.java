/*
 * Extends BaseResult, not BaseSvrResult, so its authstatus is this primitive field; realname and
 * realid stay null when the server does not send them.
 */
package com.beltador.gamelib.model.bean.result;

/**
 * The real-name status of the logged-in account. authstatus: 0 none, 1 pending, 2 under review,
 * 3 approved, 4 rejected. An int, so a missing key reads as 0 (none).
 */
public class QueryRNResult extends BaseResult {
    public int authstatus;
    public String realname;
    public String realid;

    public int getAuthstatus() {
        return authstatus;
    }

    public String getRealname() {
        return realname;
    }

    public String getRealid() {
        return realid;
    }
}
