/*
 * Shows the protocol text from BaseProtocolDialog between this class's prefix and suffix, with an
 * agree button and a disagree button. Both clicks report a privacyConfirm_click event under the
 * opener's page name, and the result string tells them apart. Agree only runs the callback, so
 * without a callback the dialog stays open. agreeReport and setButtonBg are overridden to do
 * nothing.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.view.View;

import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.LoginReport;

/**
 * Asks the player, who tapped login without ticking the protocol box, to accept the protocols.
 * "Agree" runs the callback (the caller dismisses this dialog and logs in); "disagree" only closes.
 * Events go to the report page of the dialog that opened it.
 */
public class LoginPrivacyConfirmDialog extends BaseProtocolDialog {

    /**
     * Used both as the event page and as the start of the action name, e.g. page localLogin gives
     * the action localLogin_privacyConfirm_click.
     */
    private final String mPage;
    private OnPrivacyAgreeCallback mCallback;

    public LoginPrivacyConfirmDialog(Context context, String reportPage) {
        super(context);
        mPage = reportPage;
        setContentView(R.layout.dialog_login_privacy_confirm);
        findViewById(R.id.agree_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event(mPage, mPage + "_privacyConfirm_click", 1, getStayTime(), "argee", "");
                // Dismissing is left to the callback.
                if (mCallback != null) {
                    mCallback.onAgree();
                }
            }
        });
        findViewById(R.id.disagree_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event(mPage, mPage + "_privacyConfirm_click", 1, getStayTime(), "rejectProt", "");
                dismiss();
            }
        });
    }

    public void setOnPrivacyAgreeCallback(OnPrivacyAgreeCallback callback) {
        mCallback = callback;
    }

    @Override
    protected String[] getProtocolPrefixSuffix() {
        // Two strings: the text placed before the protocol names and the text placed after them.
        return new String[]{"为了更好地保障您的合法权益，请您阅读并同意", "后再登录"};
    }

    /** The tick box is hidden here: agreeing is the button. */
    @Override
    void agreeReport() {
    }

    @Override
    void setButtonBg() {
    }

    public interface OnPrivacyAgreeCallback {
        void onAgree();
    }
}
