/*
 * Base for the login dialogs. It fixes the dialog style, blocks cancelling, owns a loading dialog,
 * and restyles the content on each show from the SDK's UiConfig. show runs setConfig, stamps
 * mCreateTime for getStayTime, and registers the dialog with DeDup.LOGIN, which onStop undoes.
 * Subclasses set their layout after this constructor and may extend setConfig, calling super
 * first.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltador.compat.SdkVersion;
import com.beltador.eki_library.log.PGLog;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.compat.ClickRegion;
import com.beltador.pcsdktp.compat.UiConfig;
import com.beltador.pcsdktp.compat.UiUtil;
import com.beltador.pcsdktp.compat.dedup.DeDup;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import java.io.InputStream;

import ua.anatolii.graphics.ninepatch.NinePatchChunk;

public class BaseDialog extends Dialog {

    protected Context mContext;

    /**
     * Fraction of the shorter screen side used as the content width in setConfig; setScale takes
     * effect at the next show.
     */
    protected double mScale = 0.9013333333333333;

    /**
     * Read once when the dialog is built and may be null, which setConfig checks before any custom
     * styling.
     */
    protected UiConfig mConfigEntity = BeltadorSDK.getUiConfig();

    private LoadingDialog mLoadingDialog;

    /**
     * Set in show, so getStayTime counts from the latest show.
     */
    protected long mCreateTime;

    public BaseDialog(Context context) {
        super(context, R.style.CustomDialog);
        mContext = context;
        mLoadingDialog = new LoadingDialog(mContext);
        setCancelable(false);

        // Runs before any subclass constructor body and field initializers, so subclass fields and
        // layout are not yet set when it is called.
        initView();
    }

    public void initView() {

    }

    @Override
    public void show() {
        setConfig();
        mCreateTime = System.currentTimeMillis();

        ClickRegion.extend(-20, -20,
                findViewById(android.R.id.content),
                findViewById(R.id.protocol_agree_iv));

        super.show();
        // Registered after super.show and removed in onStop, so the pair covers the time the
        // dialog is on screen.
        DeDup.LOGIN.remark(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeDup.LOGIN.unRemark(this);
    }

    protected void showLoading(String loadingText) {
        mLoadingDialog.setHint(loadingText).show();
    }

    protected void dismissLoading() {
        // Does nothing when the loading dialog is not showing, and any exception from dismiss is
        // caught and printed so the calling callback carries on.
        try {
            if (mLoadingDialog != null && mLoadingDialog.isShowing())
                mLoadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScale(double scale) {
        mScale = scale;
    }

    protected long getStayTime() {
        // Whole seconds since show, truncated; for example, 4,700 ms gives 4.
        return (System.currentTimeMillis() - mCreateTime) / 1000;
    }

    protected void setConfig() {
        View contentView = findViewById(ResourceHelper.getId(mContext, "base_cons"));

        if (contentView != null) {
            DisplayMetrics outMetrics = mContext.getResources().getDisplayMetrics();
            // The width is based on the shorter side so that orientation does not change it: on a
            // 1080 by 2340 screen the content is (int)(1080 × 0.90133…) = 973 px.
            int deviceWidth = Math.min(outMetrics.heightPixels, outMetrics.widthPixels);
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = (int) (deviceWidth * mScale);
            contentView.setLayoutParams(params);

            // The bundled nine-patch is the default background; if the asset cannot be opened or
            // parsed, the error is ignored and the layout's background stays.
            try (InputStream in = mContext.getAssets().open("dialog_bg.9.png")) {
                contentView.setBackground(NinePatchDrawable.createFromStream(in, null));
            } catch (Exception e) {
            }
        }

        if (!SdkVersion.ge("1.6.2"))
            return;

        if (mConfigEntity == null)
            return;

        // A configured background file replaces the asset background, and a decode failure is only
        // logged.
        if (null != contentView && !TextUtils.isEmpty(mConfigEntity.getDialogBackground())) {

            try {
                Bitmap bm = BitmapFactory.decodeFile(mConfigEntity.getDialogBackground());
                NinePatchDrawable np = NinePatchChunk.create9PatchDrawable(mContext, bm, null);

                contentView.setBackground(np);
            } catch (Exception e) {
                PGLog.d("set dialog bg failed : " + e.getMessage());
            }

        }

        ImageView logoLargeIV = findViewById(ResourceHelper.getId(mContext, "logo_large_iv"));
        if (null != logoLargeIV && !TextUtils.isEmpty(mConfigEntity.getLargeLogoIcon()))
            logoLargeIV.setImageDrawable(Drawable.createFromPath(mConfigEntity.getLargeLogoIcon()));

        ImageView returnIV = findViewById(ResourceHelper.getId(mContext, "return_iv"));
        if (null != returnIV && !TextUtils.isEmpty(mConfigEntity.getBackIcon()))
            returnIV.setImageDrawable(Drawable.createFromPath(mConfigEntity.getBackIcon()));

        ImageView closeIV = findViewById(ResourceHelper.getId(mContext, "close_iv"));
        if (null != closeIV && !TextUtils.isEmpty(mConfigEntity.getExitIcon()))
            closeIV.setImageDrawable(Drawable.createFromPath(mConfigEntity.getExitIcon()));

        UiConfig config = BeltadorSDK.getUiConfig();
        // Each of the four button ids that exists in the current layout as a TextView gets the
        // login button color; ids missing from the layout return null and are skipped.
        for (int id : commit_ids) {
            View view = findViewById(id);

            if (view instanceof TextView) {
                UiUtil.setTextColor((TextView) view, config.getLoginButtonColor());
            }
        }
    }

    private static int[] commit_ids = {
            R.id.login_tv,
            R.id.bind_tv,
            R.id.commit_tv,
            R.id.commit_verification_tv};

    public interface ButtonClick {
        void onClick(Dialog dialog);
    }

}
