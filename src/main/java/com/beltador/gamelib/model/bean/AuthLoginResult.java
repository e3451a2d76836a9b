/*
 * The server's login answer, which also carries BaseSvrResult's ret, msg and authstatus.
 */
package com.beltador.gamelib.model.bean;

/**
 * A login answer: the account's nid and tokens. The whole object is stored as JSON (PCUser,
 * AccountDAO) and sent to the game, so the field names are the JSON keys.
 */
public class AuthLoginResult extends BaseSvrResult {
    /**
     * A String, as it goes into String request parameters.
     */
    public String nid;
    /**
     * Pairs with nid as the form fields of getRealInfo and durationReport.
     */
    public String token;
    /**
     * Sent to UserApi.renewal; it is in snake case because the field name is the JSON key that is
     * stored and sent.
     */
    public String refresh_token;
    public String phone;
    /**
     * 1 when this login created the account.
     */
    public int isnew;
    /**
     * 1 for a guest account, 0 once bound.
     */
    public int isguest;

    public String getNid() {
        return nid;
    }

    public String getToken() {
        return token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getPhone() {
        return phone;
    }

    public int getIsnew() {
        return isnew;
    }

    public void setIsguest(int isguest) {
        this.isguest = isguest;
    }
}
