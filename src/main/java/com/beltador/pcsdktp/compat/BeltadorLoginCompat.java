package com.beltador.pcsdktp.compat;

import com.beltador.compat.login.LoginCompat;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.utils.youth.online.OnlineTiming;
import com.beltador.pcsdktp.BeltadorSDK;

/**
 * The game's login and logout requests go to the SDK's own account UI (BeltadorSDK).
 */
public class BeltadorLoginCompat extends LoginCompat {

    @Override
    public void login() {
        BeltadorSDK.login();
    }

    /** The online-time reports stop, then the logged-in account is dropped before the answer. */
    @Override
    public void logout() {
        OnlineTiming.onLogout();
        PCUser.getInstance().setAuthLoginData(null);
        BeltadorSDK.logout();
    }
}
