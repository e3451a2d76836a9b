/*
 * Shows a pending real-name verification screen with the submitted name and ID, and lets the user
 * refresh the status, contact support, switch account or close. Callers create it, then call
 * setInfo and fromApi before show. fromApi decides whether outcomes go back on the bind realname
 * UI callback or through the login flow. The retry button fetches the real-name status with the
 * current user's nid and token and copies ret, authstatus and msg into mQueryRNResult. Depending
 * on the result it then stays open and updates the labels, hands off to RealNameVerifyDialog,
 * completes login or restarts login; every click, show and dismiss is logged through LoginReport
 * with the seconds since show.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beltador.compat.SdkVersion;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.ui.webview.WebviewActivity;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import io.reactivex.functions.Consumer;

public class AuthenticateDialog extends BaseDialog {

    private TextView mNameTV;

    private TextView mIdTV;

    private TextView mSwitchTV;

    /**
     * True when opened through the API route; it hides the switch-account link, tags every
     * LoginReport event with "Router_API", and makes close and approval report mQueryRNResult to
     * Unity instead of touching login state.
     */
    private boolean mFromApi = false;

    /**
     * Result sent to Unity on the API route; it starts as ret 0 with authstatus 2 so that closing
     * before any refresh still reports that status, and each answered refresh overwrites ret,
     * authstatus and msg.
     */
    private BaseSvrResult mQueryRNResult = new BaseSvrResult();

    /**
     * Account and type are passed on to RealNameVerifyDialog, LoginNavigator.loginSuccess and the
     * cancel report; they stay null and 0 unless setInfo is called.
     */
    private String mAccount;

    private int mAccountType;

    public AuthenticateDialog(Context context) {
        super(context);
        // The layout must be set before the findViewById calls below; BaseDialog's constructor
        // runs first and its initView does nothing, so the views are resolved here.
        setContentView(ResourceHelper.getLayout(context, "dialog_real_name_authenticating"));
        mNameTV = findViewById(ResourceHelper.getId(mContext, "real_name_tv"));
        mIdTV = findViewById(ResourceHelper.getId(mContext, "real_id_tv"));
        mSwitchTV = findViewById(ResourceHelper.getId(mContext, "switch_accout_tv"));
        mQueryRNResult.setRet(0);
        mQueryRNResult.setAuthstatus(2);

        mSwitchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cached auth login data and the local-account flag are cleared before
                // BeltadorSDK.login runs, so the new login starts with that state already reset.
                PCUser.getInstance().setAuthLoginData(null);
                PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);

                BeltadorSDK.login();

                dismiss();

                // Logged after dismiss, so the dismiss override's unload event is recorded first
                // and both use the stay time from the last show.
                LoginReport.event("loadrealname", "loadrealname_changeAccnt_click", 1, getStayTime(), "success", "", mFromApi?"Router_API":"");
            }
        });

        findViewById(ResourceHelper.getId(mContext, "custom_service_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoginReport.event("loadrealname", "loadrealname_kefu_click", 1, getStayTime(), "success", "", mFromApi?"Router_API":"");

                // The support page opens only when SdkVersion reports a version above 1.6.9, but
                // the click is logged either way.
                if (SdkVersion.gt("1.6.9"))
                    WebviewActivity.go(mContext, mConfigEntity.getCustomerServiceUrl());
            }
        });

        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoginReport.event("loadrealname", "loadrealname_exit_click", 1, getStayTime(), "success", "", mFromApi?"Router_API":"");

                // On the API route closing just returns the last known status; otherwise it
                // reports cancel (-2) on the youth login callback, clears login state and, above
                // version 1.8.9, records a failed Login route.
                if (mFromApi) {
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(mQueryRNResult));
                    dismiss();
                } else {
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-2, "cancel"));
                    PCUser.getInstance().setAuthLoginData(null);
                    PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);

                    if (SdkVersion.gt("1.8.9"))
                        PCAnalyse.getInstance().routerReport("Login", "fail", "cancel", mAccountType, 0);

                    dismiss();
                }


            }
        });

        findViewById(ResourceHelper.getId(mContext, "retry_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLoading("刷新中");

                // The loading dialog is shown before the request and dismissed first in both
                // callbacks, so it closes on a success, on a returned error and on a thrown
                // failure.
                SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).getRealInfo(PCUser.getInstance().getNid(), PCUser.getInstance().getToken()), new Consumer<QueryRNResult>() {
                    @Override
                    public void accept(QueryRNResult queryRNResult) throws Exception {
                        dismissLoading();
                        LoginReport.event("loadrealname", "loadrealname_refresh_click", 1, getStayTime(), "success", "{\"ret\":\"" + queryRNResult.getRet() + "\"}", mFromApi?"Router_API":"");

                        // Copied before branching, so a later close on the API route reports the
                        // newest status, including error rets.
                        mQueryRNResult.setRet(queryRNResult.getRet());
                        mQueryRNResult.setAuthstatus(queryRNResult.getAuthstatus());
                        mQueryRNResult.setMsg(queryRNResult.getMsg());

                        if (queryRNResult.isSuccess()) {
                            ToastUtils.dzCenterToast(mContext, "已刷新");
                            // Status 1 and any value outside 0 to 4 leave the dialog as it is
                            // after the refreshed toast.
                            switch (queryRNResult.getAuthstatus()) {
                                case 0:
                                    // 未认证用户
                                    new RealNameVerifyDialog(mContext).setAccount(mAccount, mAccountType).fromApi(mFromApi).show();
                                    // The replacement dialog is shown before this one is dismissed
                                    // and keeps the same account, type and route.
                                    dismiss();
                                    break;
                                case 1:
                                    break;
                                case 2:// 正在审核
                                    // Still pending: the labels are refreshed from the server's
                                    // name and ID, and the dialog stays open.
                                    mNameTV.setText(queryRNResult.getRealname());
                                    mIdTV.setText(queryRNResult.getRealid());
                                    break;
                                case 3:// 审核通过

                                    // Approved: API callers get the updated mQueryRNResult, while
                                    // the login route finishes login with the stored account.
                                    if (mFromApi) {
                                        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(mQueryRNResult));
                                        dismiss();
                                    } else {
                                        LoginNavigator.loginSuccess(mContext, mAccount, mAccountType);
                                        dismiss();
                                    }
                                    break;
                                case 4://审核不通过 停留在输入信息页面
                                    ToastUtils.dzCenterToast(mContext, "身份核验失败，请重新核对身份信息");
                                    new RealNameVerifyDialog(mContext).setAccount(mAccount, mAccountType).fromApi(mFromApi).show();
                                    dismiss();
                                    break;
                            }


                        } else {

                            // A failed response is dispatched on ret; each listed code shows a
                            // fixed toast, and only 1012, 1013 and 1024 also change screens.
                            switch (queryRNResult.getRet()) {
                                case -13:{
                                    ToastUtils.dzCenterToast(mContext, "网络超时，建议切换到良好网络环境后重试");
                                    break;
                                }
                                case 1000:{
                                    ToastUtils.dzCenterToast(mContext, "未知错误，请重试或联系客服");
                                    break;
                                }
                                case 1002:{
                                    ToastUtils.dzCenterToast(mContext, "请求错误，请重试");
                                    break;
                                }
                                case 1019:{
                                    ToastUtils.dzCenterToast(mContext, "请求错误，请稍后重试");
                                    break;
                                }
                                    
                                case -12:{
                                    ToastUtils.dzCenterToast(mContext, "查询超时，请检查网络状态");
                                    break;
                                }

                                case 1012:{
                                    ToastUtils.dzCenterToast(mContext, "登录失败，请重新登录");

                                    // On the API route the dialog stays open and login state is
                                    // left untouched; on the login route the state is cleared and
                                    // login restarts, the same as case 1013.
                                    if (!mFromApi) {
                                        PCUser.getInstance().setAuthLoginData(null);
                                        PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);
                                        BeltadorSDK.login();

                                        dismiss();
                                    }
                                    break;
                                }
                                
                                case 1013:{
                                    ToastUtils.dzCenterToast(mContext, "登录过期，请重新登录");
                                    if (!mFromApi) {
                                        PCUser.getInstance().setAuthLoginData(null);
                                        PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);
                                        BeltadorSDK.login();

                                        dismiss();
                                    }
                                    break;
                                }
                                
                                    
                                case 1023:{
                                    ToastUtils.dzCenterToast(mContext, "查询失败，请重试");
                                    break;
                                }

                                case 1024:{
                                    // Code 1024 returns to the input dialog without a toast, the
                                    // same hand-off as authstatus 0.
                                    new RealNameVerifyDialog(mContext).setAccount(mAccount, mAccountType).fromApi(mFromApi).show();
                                    dismiss();
                                    break;
                                }
                                default:{
                                    // Any other code shows the server's message unchanged.
                                    ToastUtils.dzCenterToast(mContext, queryRNResult.getMsg());
                                    break;
                                }
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        ToastUtils.dzCenterToast(mContext, "请求失败，请重试");

                        // A failure event records the throwable message in a hand-built JSON
                        // string, while a success event records ret instead.
                        LoginReport.event("loadrealname", "loadrealname_refresh_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", mFromApi?"Router_API":"");

                    }
                });

            }
        });
    }

    /**
     * Fills the labels and stores the account for later hand-offs; it returns this so it can be
     * chained with fromApi before show.
     */
    public AuthenticateDialog setInfo(String name, String id, String account, int accountType) {

        mNameTV.setText(name);
        mIdTV.setText(id);
        mAccount = account;
        mAccountType = accountType;

        return this;
    }

    public AuthenticateDialog fromApi(boolean api) {
        mFromApi = api;
        // Switch account is hidden on the API route because that link restarts login.
        mSwitchTV.setVisibility(api?View.GONE:View.VISIBLE);
        return this;
    }

    @Override
    protected void setConfig() {
        // Base sizing and backgrounds are applied first; because BaseDialog.show calls this
        // method, the config is applied again on every show.
        super.setConfig();

        if (mConfigEntity == null)
            return;

        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor()))
            mSwitchTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));

        // At or below version 1.6.9 the refresh icon, the support row and the support icon keep
        // their layout defaults.
        if (!SdkVersion.gt("1.6.9"))
            return;

        if (!TextUtils.isEmpty(mConfigEntity.getRefreshIcon()))
            ((ImageView)findViewById(ResourceHelper.getId(mContext, "retry_iv"))).setImageDrawable(Drawable.createFromPath(mConfigEntity.getRefreshIcon()));

        // The support row is hidden whenever no customer service URL is configured, so its click
        // handler can only be reached when a URL exists.
        findViewById(ResourceHelper.getId(mContext, "custom_service_rl")).setVisibility(TextUtils.isEmpty(mConfigEntity.getCustomerServiceUrl())?View.GONE:View.VISIBLE);

        if (!TextUtils.isEmpty(mConfigEntity.getCustomerServiceIcon()))
            ((ImageView)findViewById(ResourceHelper.getId(mContext, "custom_service_iv"))).setImageDrawable(Drawable.createFromPath(mConfigEntity.getCustomerServiceIcon()));
    }

    @Override
    public void show() {
        super.show();
        // Logged after super.show, which has just reset mCreateTime, so this event's stay time is
        // normally 0.
        LoginReport.event("loadrealname", "loadrealname_load", 3, getStayTime(), "success", "", mFromApi?"Router_API":"");
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Every dismiss path, including hand-offs to other dialogs, logs this unload event with
        // the seconds since the last show.
        LoginReport.event("loadrealname", "loadrealname_unload", 4, getStayTime(), "success", "", mFromApi?"Router_API":"");
    }
}
