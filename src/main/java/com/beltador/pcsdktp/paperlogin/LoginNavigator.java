/*
 * loginSuccess reads PCUser's current auth. A guest login (isguest 1) stops at GuestTipsDialog,
 * whose choices lead back through finish, and any other login goes straight to finish. finish
 * records the account for LoginHelper, sets the local-account flag and reports a login_success
 * event. It then answers the game's LOGIN_URL callback with the auth as JSON and calls
 * OnlineTiming.onLogin.
 */
package com.beltador.pcsdktp.paperlogin;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.beltador.compat.login.LoginCompat;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.youth.online.OnlineTiming;
import com.beltador.pcsdktp.paperlogin.dialog.GuestTipsDialog;

/**
 * The end of every successful UI login: the game's login request is answered with the logged-in
 * AuthLoginResult (PCUser's). A guest is first offered the phone binding (GuestTipsDialog), which
 * finishes through {@link LoginHelper#loginFinish}. A finished login resumes the online-time
 * reports (OnlineTiming.onLogin).
 */
public class LoginNavigator {

    public static void loginSuccess(Context context, String account, int accountType) {
        AuthLoginResult auth = PCUser.getInstance().getAuth();
        if (auth != null && auth.isguest == 1) {
            new GuestTipsDialog(context).setAuth(auth, account).show();
            return;
        }
        finish(account, accountType);
    }

    static void finish(String account, int accountType) {
        AuthLoginResult auth = PCUser.getInstance().getAuth();
        if (auth == null) {
            // Without an auth the game still gets an answer on the same URL: a BaseResult of -1
            // and "not login".
            PCSDK.getInstance().sendCB2Unity(LoginCompat.LOGIN_URL, new BaseResult(-1, "not login"));
            return;
        }
        LoginHelper.setAccount(account);
        PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, true);
        // extra is JSON built by hand, e.g. accountType 3 gives {"accountType":3}.
        LoginReport.event("login", "login_success", 1, 0, "success", "{\"accountType\":" + accountType + "}");
        PCSDK.getInstance().sendCB2Unity(LoginCompat.LOGIN_URL, JSON.toJSONString(auth));
        OnlineTiming.onLogin();
    }
}
