/*
 * Collects a name and ID number, sends them to the server for real-name verification, and then
 * either continues into login or hands the outcome to another dialog or to Unity. The constructor
 * wires every view, setAccount supplies the account values later passed to AuthenticateDialog and
 * LoginNavigator, and setContent or fromApi set mApi. mApi chooses between the bind/realname
 * callback route and the youth login route, and it tags every report event. On submit, the
 * addRealInfo request feeds LoginHelper.addCheckLogin, and LoginUIException types carry each
 * outcome to the error consumer. Each show and dismiss logs a load or unload event.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beltador.compat.SdkVersion;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.model.helper.UserHelper;
import com.beltador.gamelib.utils.KeyboardUtils;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class RealNameVerifyDialog extends BaseDialog {
    private EditText mNameET;
    private EditText mIdET;
    /**
     * Only forwarded to AuthenticateDialog and LoginNavigator and the cancel report; they stay
     * null and 0 unless setAccount is called before the dialog is used.
     */
    private String mAccount;
    private int mAccountType;

    /**
     * False by default; setContent always sets it to true, while fromApi can set either value, so
     * the last of the two calls wins.
     */
    private boolean mApi = false;

    public RealNameVerifyDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getLayout(context, "dialog_real_name"));
        mNameET = findViewById(ResourceHelper.getId(mContext, "real_name_et"));
        mIdET = findViewById(ResourceHelper.getId(mContext, "real_id_et"));
        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit click is reported with the stay time before any dismiss call, and
                // dismiss then logs its own unload event.
                LoginReport.event("realname", "realname_exit_click", 1,
                        getStayTime(), "success", "", mApi ? "Router_API" : "");
                // In API mode, closing only reports a -2 cancel to Unity on the bind route and
                // leaves the stored login data and local account flag untouched.
                if (mApi) {
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", new BaseResult(-2, "cancel"));
                    dismiss();
                    return;
                }
                // Outside API mode, Unity hears the cancel on the youth login route first, and
                // only afterwards are the auth login data and local account flag cleared.
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-2, "cancel"));
                // 清除登录数据
                PCUser.getInstance().setAuthLoginData(null);
                // 清除历史的实名登录信息
                PCPrefer.setBoolean(PCPrefer.LOCAL_ACCOUNT_INFO, false);
                // The router login-fail report is sent only when SdkVersion.gt is true for 1.8.9.
                if (SdkVersion.gt("1.8.9")) {
                    PCAnalyse.getInstance().routerReport("Login", "fail",
                            "cancel", mAccountType, 0);
                }
                dismiss();
            }
        });
        // Reports only when the field loses focus; any non-empty name counts as success, because
        // the name's content is never checked here or on submit.
        mNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mNameET.getText().toString())) {
                        LoginReport.event("realname", "realname_enterName_click", 1,
                                getStayTime(), "fail", "nullName", mApi ? "Router_API" : "");
                    } else {
                        LoginReport.event("realname", "realname_enterName_click", 1,
                                getStayTime(), "success", "{\"openid\":\"" + PCUser.getInstance().getNid() + "\"}", mApi ? "Router_API" : "");
                    }
                }
            }
        });
        // Uses the same empty and isIDNumber checks, in the same order, as the submit handler, so
        // the focus reasons nullId and wrongFormatId match the submit reasons.
        mIdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String id = mIdET.getText().toString();
                    if (TextUtils.isEmpty(id)) {
                        LoginReport.event("realname", "realname_enterRealID_click", 1,
                                getStayTime(), "fail", "nullId", mApi ? "Router_API" : "");
                    } else {
                        if (!StringUtils.isIDNumber(id)) {
                            LoginReport.event("realname", "realname_enterRealID_click", 1,
                                    getStayTime(), "fail", "wrongFormatId", mApi ? "Router_API" : "");
                        } else {
                            LoginReport.event("realname", "realname_enterRealID_click", 1,
                                    getStayTime(), "success", "{\"openid\":\"" + PCUser.getInstance().getNid() + "\"}", mApi ? "Router_API" : "");
                        }
                    }
                }
            }
        });
        // Both watchers recompute the submit button on every change, so the button is enabled
        // exactly when both fields hold text.
        mNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setButtonBg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mIdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setButtonBg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(ResourceHelper.getId(mContext, "commit_verification_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(mNameET);
                final String name = mNameET.getText().toString();
                final String id = mIdET.getText().toString();
                // The checks run in order (empty name, empty ID, bad ID format); the first failure
                // shows a toast, reports its reason and returns before loading is shown or any
                // request is made.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.dzCenterToast(mContext, "请输入姓名");
                    LoginReport.event("realname", "realname_commit_click", 1,
                            getStayTime(), "fail", "nullName", mApi ? "Router_API" : "");
                    return;
                }
                if (TextUtils.isEmpty(id)) {
                    ToastUtils.dzCenterToast(mContext, "请输入身份证号");
                    LoginReport.event("realname", "realname_commit_click", 1,
                            getStayTime(), "fail", "nullId", mApi ? "Router_API" : "");
                    return;
                }
                if (!StringUtils.isIDNumber(id)) {
                    ToastUtils.dzCenterToast(mContext, "请输入正确的身份证号");
                    LoginReport.event("realname", "realname_commit_click", 1,
                            getStayTime(), "fail", "wrongFormatId", mApi ? "Router_API" : "");
                    return;
                }
                // Every subscriber path below calls dismissLoading, so this indicator is always
                // cleared however the request ends.
                showLoading("提交中");
                // The request runs on the io scheduler, but observeOn comes before doOnNext, so
                // the check below runs on the main thread and can open dialogs and change the
                // loading text.
                Flowable<BaseSvrResult> addFlowable =
                        RetrofitClient.create(UserApi.class)
                                .addRealInfo(UserHelper.getAddRealInfoParams(name, id))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Consumer<BaseSvrResult>() {
                                    @Override
                                    public void accept(BaseSvrResult baseSvrResult) throws Exception {
                                        if (baseSvrResult.isSuccess()) {
                                            LoginReport.event("realname", "realname_commit_click", 1,
                                                    getStayTime(), "success", "{\"openid\":\"" + PCUser.getInstance().getNid() + "\"}", mApi ? "Router_API" : "");
                                            // The empty checks above guarantee the name has a
                                            // first character; for example, a three-character name
                                            // becomes its first character plus "*". An
                                            // 18-character ID keeps its first and last two
                                            // characters around eight stars, for 11 characters in
                                            // all.
                                            String dimName = name.substring(0, 1) + "*";
                                            String dimId = id.substring(0, 1) + "********" + id.substring(id.length() - 2);
                                            //授权状态：2为已通过，4为审核拒绝
                                            if (baseSvrResult.getAuthstatus().intValue() == 2) {
                                                new AuthenticateDialog(mContext).setInfo(dimName, dimId, mAccount, mAccountType).fromApi(mApi).show();
                                                throw new LoginUIException(2, "");
                                            } else if (baseSvrResult.getAuthstatus().intValue() == 4) {
                                                // A rejected status ends the stream with a
                                                // message-only exception that carries the text to
                                                // show.
                                                throw new LoginUIException("身份核验失败，请重新核对身份信息");
                                            } else {
                                                // For any other status, API mode throws type 3
                                                // carrying the whole result as JSON for Unity.
                                                // Otherwise the loading text changes and the value
                                                // goes on into the login check.
                                                if (mApi) {
                                                    throw new LoginUIException(3, JSON.toJSONString(baseSvrResult));
                                                } else {
                                                    dismissLoading();
                                                    showLoading("登录中");
                                                }
                                            }
                                        } else {
                                            LoginReport.event("realname", "realname_commit_click", 1,
                                                    getStayTime(), "fail", JSON.toJSONString(baseSvrResult), mApi ? "Router_API" : "");
                                            String msg = baseSvrResult.getMsg();
                                            // Codes -12 and -13 replace the server message with
                                            // network hints; the two checks are separate, but a
                                            // result has only one code.
                                            if (baseSvrResult.getRet() == -12) {
                                                msg = "请连接网络后重试";
                                            }
                                            if (baseSvrResult.getRet() == -13) {
                                                msg = "网络超时，建议切换到良好网络环境后重试";
                                            }
                                            throw new LoginUIException(msg);
                                        }

                                    }
                                });
                // addCheckLogin wraps the add stream and yields a YouthResult; the second
                // observeOn keeps both consumers on the main thread whatever threads the wrapped
                // stages use.
                Flowable<YouthResult> checkFlowable = LoginHelper.addCheckLogin(addFlowable, mContext);
                checkFlowable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<YouthResult>() {
                            @Override
                            public void accept(YouthResult youthResult) throws Exception {
                                // Success clears loading, logs in with the account set through
                                // setAccount, and then closes this dialog.
                                dismissLoading();
                                LoginNavigator.loginSuccess(mContext, mAccount, mAccountType);
                                dismiss();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                dismissLoading();
                                // Type 1 only shows the message and keeps the dialog open for
                                // retry. Type 2 means another dialog has taken over, and type 3
                                // forwards the JSON payload to Unity after closing.
                                if (throwable instanceof LoginUIException) {
                                    int eType = ((LoginUIException) throwable).eType;
                                    if (eType == 1) {
                                        PGLog.d("login failed" + throwable.getMessage());
                                        ToastUtils.dzCenterToast(mContext, throwable.getMessage());
                                        return;
                                    } else if (eType == 2) {
                                        dismiss();
                                        return;
                                    } else if (eType == 3) {
                                        PGLog.d("login failed" + throwable.getMessage());
                                        dismiss();
                                        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", throwable.getMessage());
                                        return;
                                    }
                                }
                                // Any other exception, or an unmatched type, gets a generic toast
                                // and a report with its message. In API mode Unity receives -1 and
                                // the dialog closes; otherwise it stays open.
                                ToastUtils.dzCenterToast(mContext, "请稍后重试");
                                LoginReport.event("realname", "realname_commit_click", 1,
                                        getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", mApi ? "Router_API" : "");
                                if (mApi) {
                                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui",
                                            new BaseResult(-1, throwable.getMessage()));
                                    dismiss();
                                }
                            }
                        });

            }
        });
    }

    /**
     * Returns this so it can be chained with setContent or fromApi before show.
     */
    public RealNameVerifyDialog setAccount(String account, int type) {
        mAccount = account;
        mAccountType = type;
        return this;
    }

    private void setButtonBg() {
        // The button counts as clickable only when both fields are non-empty; there is no format
        // check here, so submit still validates the ID.
        boolean clickable = !TextUtils.isEmpty(mNameET.getText().toString())
                && !TextUtils.isEmpty(mIdET.getText().toString());
        View btn = findViewById(ResourceHelper.getId(mContext, "commit_verification_tv"));
        btn.setEnabled(clickable);
        // The default background is set first, and the branches below may replace it with a
        // drawable loaded from a configured file path.
        btn.setBackgroundResource(clickable ? R.mipmap.button_clickable : R.mipmap.button_unclickable);
        if (clickable) {
            // A custom clickable background needs a config with a non-empty path; otherwise the
            // default resource is set again.
            if (mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getButtonBackground())) {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getButtonBackground()));
            } else {
                btn.setBackgroundResource(R.mipmap.button_clickable);
            }
        } else {
            // A custom disabled background is used only when SdkVersion.gt is true for 1.6.4 and
            // the config gives a path.
            if (SdkVersion.gt("1.6.4") && mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getUnclickableButtonBackground())) {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getUnclickableButtonBackground()));
            } else {
                btn.setBackgroundResource(R.mipmap.button_unclickable);
            }
        }
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        if (mConfigEntity == null)
            return;
        setButtonBg();
    }

    @Override
    public void show() {
        super.show();
        // Logged after super.show with event type 3, using the current mApi, so setContent or
        // fromApi must be called before show to tag it.
        LoginReport.event("realname", "realname_load", 3, getStayTime(), "success", "", mApi ? "Router_API" : "");
    }

    @Override
    public void dismiss() {
        // dismiss is reached from several paths (close, success, type 2 and 3, API failures), and
        // each call logs one unload event with type 4.
        super.dismiss();
        LoginReport.event("realname", "realname_unload", 4, getStayTime(), "success", "", mApi ? "Router_API" : "");
    }

    /**
     * Marks the dialog as API-driven even when content is empty; the tip text is replaced only
     * when content is non-empty.
     */
    public RealNameVerifyDialog setContent(String content) {
        mApi = true;
        if (!TextUtils.isEmpty(content)) {
            TextView tv = findViewById(ResourceHelper.getId(mContext, "real_name_tips_tv"));
            tv.setText(content);
        }
        return this;
    }

    /**
     * Unlike setContent, this can also clear API mode, so calling it after setContent with false
     * brings back the youth login routing.
     */
    public RealNameVerifyDialog fromApi(boolean api) {
        mApi = api;
        return this;
    }
}
