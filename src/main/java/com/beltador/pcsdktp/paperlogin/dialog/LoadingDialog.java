/*
 * A non-cancelable Dialog with the CustomDialog style and the dialog_loading layout, whose text
 * view shows the hint.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.beltador.pcsdktp.R;

/**
 * The spinner shown while a login request runs, with an optional hint ("登录中", "发送中", ...).
 * A plain dialog, not a BaseDialog: it blocks the dialog below it until dismissed.
 */
public class LoadingDialog extends Dialog {

    private final TextView mHintTV;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
        // Back presses do not close it, so only code that dismisses it ends the wait.
        setCancelable(false);
        mHintTV = findViewById(R.id.loading_tv);
    }

    /**
     * Returns this, so a hint can be set in the same expression that creates the dialog.
     */
    public LoadingDialog setHint(String hint) {
        mHintTV.setText(hint);
        return this;
    }
}
