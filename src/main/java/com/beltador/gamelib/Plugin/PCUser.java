/*
 * Keeps the current login result in a volatile field of a singleton, and uses its nid and token to
 * send online-duration reports through the shared Retrofit client.
 */
package com.beltador.gamelib.Plugin;

import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.result.YouthResult;

import io.reactivex.Flowable;

/**
 * The logged-in account: null while logged out.
 */
public class PCUser {

    private static final PCUser INSTANCE = new PCUser();

    private volatile AuthLoginResult auth;

    public static PCUser getInstance() {
        return INSTANCE;
    }

    public AuthLoginResult getAuth() {
        return auth;
    }

    /**
     * Null logs out.
     */
    public void setAuthLoginData(AuthLoginResult auth) {
        this.auth = auth;
    }

    public String getNid() {
        // The field is read once, so a logout between the null check and getNid cannot cause a
        // NullPointerException.
        AuthLoginResult current = auth;
        // Logged out gives an empty string rather than null, so a report sent while logged out
        // carries empty credentials.
        return current == null ? "" : current.getNid();
    }

    public String getToken() {
        AuthLoginResult current = auth;
        return current == null ? "" : current.getToken();
    }

    /**
     * Reports the logged-in account's online seconds to the server's anti-addiction check.
     */
    public Flowable<YouthResult> createDurationReport(long onlineSeconds) {
        // A new service proxy is built on each call, which fails if RetrofitClient.init has not
        // run. Nothing is sent until the returned Flowable is subscribed.
        return RetrofitClient.create(UserApi.class).durationReport(getNid(), getToken(), onlineSeconds);
    }
}
