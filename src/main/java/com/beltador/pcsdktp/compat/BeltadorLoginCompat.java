/*
 * Routes the compat layer's login and logout to BeltadorSDK, ending online-time reporting before
 * logout.
 */
package com.beltador.pcsdktp.compat;

import com.beltador.compat.login.LoginCompat;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.utils.youth.online.OnlineTiming;
import com.beltador.gamelib.utils.youth.online.OnlineTimingImpl;
import com.beltador.pcsdktp.BeltadorSDK;

/**
 * The game's login and logout requests go to the SDK's own account UI (BeltadorSDK).
 */
public class BeltadorLoginCompat extends LoginCompat {

    @Override
    public void login() {
        BeltadorSDK.login();
    }

    /**
     * The online-time reports stop; the logged-in account is dropped once the last report, queued
     * on the reports' own thread, has gone for it.
     */
    @Override
    public void logout() {
        OnlineTiming.onLogout();
        // The clear must be queued after onLogout so it runs behind that report on the same
        // executor. Clearing directly here could drop the login data before the report reads it.
        OnlineTimingImpl.thiz.executor.execute(() -> PCUser.getInstance().setAuthLoginData(null));
        BeltadorSDK.logout();
    }
}
