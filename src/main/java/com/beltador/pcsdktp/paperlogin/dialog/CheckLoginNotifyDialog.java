/*
 * Login notice dialog that offers to switch account or contact customer service. The close and
 * switch buttons act the same way: each clears the stored auth data, sets the local account info
 * flag to false, starts a fresh login and dismisses. setConfig recolors both buttons from the
 * config. When a customer service URL exists, it also shows that button and removes the switch
 * button's right constraint.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.beltador.compat.SdkVersion;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.ui.webview.WebviewActivity;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

public class CheckLoginNotifyDialog extends BaseDialog {
    private TextView switchTV;
    private TextView customerTV;

    public CheckLoginNotifyDialog(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(ResourceHelper.getLayout(mContext, "dialog_check_login_notify_dialog"));
        switchTV = findViewById(ResourceHelper.getId(mContext, "switch_account"));
        customerTV = findViewById(ResourceHelper.getId(mContext, "contact_customer_service"));
        // The auth data and the local-account flag are cleared before BeltadorSDK.login() is
        // called, so login starts from that cleared state.
        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PCUser.getInstance().setAuthLoginData(null);
                PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);
                BeltadorSDK.login();
                dismiss();
            }
        });
        switchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PCUser.getInstance().setAuthLoginData(null);
                PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);
                BeltadorSDK.login();
                dismiss();
            }
        });
        customerTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The customer service page opens only when SdkVersion.gt("1.6.9") holds;
                // otherwise the tap does nothing.
                if (SdkVersion.gt("1.6.9")) {
                    WebviewActivity.go(mContext, mConfigEntity.getCustomerServiceUrl());
                }
            }
        });
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        // Without a config, the buttons keep their layout colors and the customer button keeps its
        // layout visibility.
        if (mConfigEntity == null) {
            return;
        }

        // Color.parseColor throws IllegalArgumentException for any string it cannot parse, so the
        // configured value must be a valid color string.
        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor())) {
            switchTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
            customerTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
        }

        // Cloning the current constraints and clearing only switch_account's RIGHT anchor leaves
        // every other constraint as laid out.
        if (!TextUtils.isEmpty(mConfigEntity.getCustomerServiceUrl())) {
            customerTV.setVisibility(View.VISIBLE);
            ConstraintLayout baseCons = findViewById(ResourceHelper.getId(mContext, "base_cons"));
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(baseCons);

            constraintSet.clear(ResourceHelper.getId(mContext, "switch_account"), ConstraintSet.RIGHT);
            constraintSet.applyTo(baseCons);
        }
    }

    /**
     * Looks up check_login_tips on each call and returns this for chaining, for example new
     * CheckLoginNotifyDialog(ctx).setNotification(msg).
     */
    public CheckLoginNotifyDialog setNotification(String notification) {
        TextView tipsTV = findViewById(ResourceHelper.getId(getContext(), "check_login_tips"));
        tipsTV.setText(notification);
        return this;
    }
}
