/*
 * LoginNavigator.loginSuccess shows this for guest logins. setAuth must run before any click,
 * since both buttons read mAuth and mGuestAccount. Bind passes them to GuestBindDialog with source
 * guestTips, and continue finishes the login as type 3 through LoginHelper.loginFinish. Either
 * click reports an event with the time spent on the page and dismisses this dialog, and show adds
 * a load event.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.view.View;

import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginReport;

/**
 * Tells a player logged in as a guest that the guest data can be lost: "bind" opens the phone
 * binding, "continue" finishes the login as the guest.
 */
public class GuestTipsDialog extends BaseDialog {

    private AuthLoginResult mAuth;
    private String mGuestAccount;

    public GuestTipsDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_guest_tips);
        findViewById(R.id.bind_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("guestTips", "guestTips_bind_click", 1, getStayTime(), "success", "");
                new GuestBindDialog(mContext).setGuestInfo(mAuth, mGuestAccount).setSource("guestTips").show();
                dismiss();
            }
        });
        findViewById(R.id.continue_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("guestTips", "guestTips_continue_click", 1, getStayTime(), "success", "");
                // Type 3 marks a guest in the account store and in the login_success extra.
                LoginHelper.loginFinish(mContext, mGuestAccount, 3);
                dismiss();
            }
        });
    }

    public GuestTipsDialog setAuth(AuthLoginResult auth, String guestAccount) {
        mAuth = auth;
        mGuestAccount = guestAccount;
        return this;
    }

    @Override
    public void show() {
        super.show();
        LoginReport.event("guestTips", "guestTips_load", 3, 0, "success", "");
    }
}
