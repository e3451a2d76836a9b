/*
 * Shows a dialog where a guest user binds their guest account to a phone number using an SMS code.
 * Control moves in three steps. The number field losing focus runs a bindable check that only
 * reports. The send button repeats that check and then calls sendCode, which starts a countdown
 * keyed by the number. The bind button checks again and then calls bindGuest, which upgrades the
 * stored login data. mAuthLoginResult and mGuestAccount, set through setGuestInfo, are the shared
 * state the bind depends on. Every user action and server result is logged through LoginReport,
 * tagged with source.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beltador.compat.SdkVersion;
import com.beltador.compat.login.LoginCompat;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.gamelib.utils.UrlSignUtils;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.CountDownHelper;
import com.beltador.pcsdktp.paperlogin.GuestBindRefreshResult;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Most members are protected, so a subclass can replace the validation, the code request or the
 * bind step while keeping the view wiring done in the constructor.
 */
public class GuestBindDialog extends BaseDialog {

    /**
     * Guest login data whose nid and token authorize the bind; on success it is changed in place
     * (refresh token, guest flag cleared) and then serialized into the stored account record.
     */
    protected AuthLoginResult mAuthLoginResult;
    protected EditText mNumberET;
    protected EditText mCodeET;
    protected TextView mSendTV;
    /**
     * Number the last SMS code was requested for; the number text watcher compares against it, and
     * CountDownHelper uses it as the countdown key.
     */
    protected String mNumber;
    /**
     * Guest account identifier handed to AccountDAO on a successful bind and passed back to
     * GuestTipsDialog when the user returns.
     */
    protected String mGuestAccount;
    /**
     * Tag attached to every LoginReport event; it stays empty unless setSource is called.
     */
    protected String source = "";

    /**
     * Loads the layout by resource name, looks up the three views the other methods read, and
     * attaches every listener; the bind button starts disabled.
     */
    public GuestBindDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getLayout(context, "dialog_guest_bind"));
        mNumberET = findViewById(ResourceHelper.getId(mContext, "phone_number_et"));
        mCodeET = findViewById(ResourceHelper.getId(mContext, "phone_code_et"));
        mSendTV = findViewById(ResourceHelper.getId(mContext, "get_code_tv"));

        findViewById(ResourceHelper.getId(mContext, "close_rl")).setVisibility(View.VISIBLE);
        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing counts as cancelling login: Unity receives result -2 under
                // LoginCompat.LOGIN_URL before the dialog goes away.
                LoginReport.event("guestBind", "guestBind_exit_click", 1, getStayTime(), "success", "", source);
                PCSDK.getInstance().sendCB2Unity(LoginCompat.LOGIN_URL, new BaseResult(-2, "cancel"));
                // The extra router report is sent only when SdkVersion.gt reports a version above
                // 1.8.9.
                if (SdkVersion.gt("1.8.9"))
                    PCAnalyse.getInstance().routerReport("Login", "fail", "cancel", 3, 2);
                dismiss();
            }
        });
        findViewById(ResourceHelper.getId(mContext, "return_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("guestBind", "guestBind_back_click", 1, getStayTime(), "success", "", source);
                // The return path hands the same auth data and guest account to GuestTipsDialog so
                // the guest session can be resumed there; dismiss then logs the unload event.
                new GuestTipsDialog(mContext).setAuth(mAuthLoginResult,mGuestAccount).show();
                dismiss();
            }
        });
        // 手机号输入框失去焦点时，检测该手机号能否绑定
        mNumberET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus does nothing; only leaving the field triggers validation.
                if (hasFocus)
                    return;
                // checkNumber shows its own toast on failure, so this branch only records the
                // wrong-format event.
                boolean checkResult = checkNumber();

                if (!checkResult){
                    LoginReport.event("guestBind", "guestBind_enterAcct_click", 1, getStayTime(), "wrongFormatAcct", "", source);
                    return;
                }

                // The signed base parameters come from UrlSignUtils; the app id as cid and the
                // typed number as account are added on top.
                Map<String, String> map = UrlSignUtils.signMap();
                map.put("cid", String.valueOf(PCSDK.getInstance().getAppId()));
                map.put("account", mNumberET.getText().toString());

                SimpleRequestPoster.commit(RetrofitClient.create(BindApi.class)
                                .detect(map),
                        new Consumer<BaseSvrResult>() {
                            @Override
                            public void accept(BaseSvrResult baseSvrResult) throws Exception {
                                // Success and ret 1020 both count as bindable; any other ret is
                                // logged as the result string, and 1123 also shows a toast asking
                                // for a different account because this one has already logged into
                                // the game.
                                if (!baseSvrResult.isSuccess() && baseSvrResult.getRet() != 1020) {
                                    LoginReport.event("guestBind", "guestBind_enterAcct_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);

                                    if (baseSvrResult.getRet() == 1123)
                                        ToastUtils.dzCenterToast(mContext, "此账号在本游戏已有登录记录，请更换其他账号");
                                    return;
                                }

                                // The focus check only records the outcome; it does not enable or
                                // block any button.
                                LoginReport.event("guestBind", "guestBind_enterAcct_click", 1, getStayTime(), "success", "", source);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // The error message is wrapped in a small JSON string and passed
                                // as the event's extra field.
                                LoginReport.event("guestBind", "guestBind_enterAcct_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                                PGLog.d(throwable.getMessage());
                            }
                        });
            }
        });
        mNumberET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String number = s.toString();
                // Button state is refreshed before the empty check, so clearing the field also
                // disables the bind button.
                setButtonBg();
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                // A valid number that differs from mNumber drops the running countdown and
                // re-enables sending. Example: a code was sent to number A and the countdown shows
                // "45秒后重发"; typing a different valid number B restores the send text. A partial or
                // invalid number, or A itself, leaves the button unchanged.
                if (StringUtils.isChinaPhoneLegal(number)) {
                    if (!number.equals(mNumber)) {
                        CountDownHelper.removeListener();
                        mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                        mSendTV.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCodeET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code field only affects whether the bind button is enabled.
                setButtonBg();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sending repeats the format check and the server bindable check, so a code is requested
        // only for a number the server accepts (success or 1020).
        mSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkNumber()){
                    LoginReport.event("guestBind", "guestBind_sendPhoneCode_click", 1, getStayTime(), "wrongFormatAcct", "", source);
                    return;
                }
                Map<String, String> map = UrlSignUtils.signMap();
                map.put("cid", String.valueOf(PCSDK.getInstance().getAppId()));
                map.put("account", mNumberET.getText().toString());

                SimpleRequestPoster.commit(RetrofitClient.create(BindApi.class)
                                .detect(map),
                        new Consumer<BaseSvrResult>() {
                            @Override
                            public void accept(BaseSvrResult baseSvrResult) throws Exception {
                                if (!baseSvrResult.isSuccess() && baseSvrResult.getRet() != 1020) {
                                    LoginReport.event("guestBind", "guestBind_sendPhoneCode_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);
                                    if (baseSvrResult.getRet() == 1123)
                                        ToastUtils.dzCenterToast(mContext, "此账号在本游戏已有登录记录，请更换其他账号");
                                    return;
                                }

                                // sendCode reads the number from the field again, not the value
                                // checked above.
                                sendCode();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LoginReport.event("guestBind", "guestBind_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                                PGLog.d(throwable.getMessage());
                            }
                        });
            }
        });
        // Disabled until setButtonBg finds both fields non-empty.
        findViewById(ResourceHelper.getId(mContext, "bind_tv")).setEnabled(false);
        findViewById(ResourceHelper.getId(mContext, "bind_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
    }

    /**
     * The bind runs in a fixed order: format check, server bindable check, non-empty code check,
     * then bindGuest. Each failure stops the chain and logs a commit event with its own result.
     */
    protected void bind() {
        if (!checkNumber()){
            LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), "wrongFormatAcct", "", source);
            return;
        }

        // The number is captured before the request, so the callback binds the number that was
        // checked even if the field is edited meanwhile.
        String number = mNumberET.getText().toString();

        Map<String, String> map = UrlSignUtils.signMap();
        map.put("cid", String.valueOf(PCSDK.getInstance().getAppId()));
        map.put("account", number);

        SimpleRequestPoster.commit(RetrofitClient.create(BindApi.class)
                        .detect(map),
                new Consumer<BaseSvrResult>() {
                    @Override
                    public void accept(BaseSvrResult baseSvrResult) throws Exception {
                        if (baseSvrResult.isSuccess() || baseSvrResult.getRet() == 1020) {
                            String code = mCodeET.getText().toString();
                            // The empty-code check runs only after the bindable round trip;
                            // setButtonBg normally blocks this case, but bind can also be called
                            // directly.
                            if (TextUtils.isEmpty(code)) {
                                ToastUtils.dzCenterToast(mContext, "请输入验证码");
                                LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), "nullCode", "", source);
                                return;
                            }
                            bindGuest(number, code);
                            // the bind reports the commit with its own result
                            return;
                        }

                        // Reached for every ret other than success or 1020.
                        LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);
                        if (baseSvrResult.getRet() == 1123)
                            ToastUtils.dzCenterToast(mContext, "此账号在本游戏已有登录记录，请更换其他账号");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                        PGLog.d(throwable.getMessage());
                    }
                });

    }

    /**
     * Returns silently when setGuestInfo was never called. Otherwise it sends the guest nid and
     * token with the phone and code; autoreg is sent as "true". The request goes through
     * LoginHelper.withLoginResult, which receives the same login result.
     */
    protected void bindGuest(String account, String code) {
        if (mAuthLoginResult == null)
            return;
        Map<String, String> map = UrlSignUtils.signMap();
        map.put("gid", mAuthLoginResult.getNid());
        map.put("token", mAuthLoginResult.getToken());
        map.put("phone", account);
        map.put("code", code);
        map.put("autoreg", "true");
        LoginHelper.withLoginResult(mAuthLoginResult)
                .commit(
                        RetrofitClient.create(BindApi.class).bind(map),
                        new Consumer<GuestBindRefreshResult>() {
                            @Override
                            public void accept(GuestBindRefreshResult baseSvrResult) throws Exception {
                                // On success the steps run in this order: update the login object,
                                // publish it to PCUser, persist it for the account with flag 1,
                                // reset the last guest login time to 0 and the stored guest
                                // account to empty, then finish the login for the bound number and
                                // close the dialog.
                                if (baseSvrResult.isSuccess()) {
                                    try {
                                        mAuthLoginResult.setRefresh_token(baseSvrResult.getRefreshToken());
                                        mAuthLoginResult.setIsguest(0);
                                        PCUser.getInstance().setAuthLoginData(mAuthLoginResult);
                                        AccountDAO.updateGuestAccount(mGuestAccount, account, JSON.toJSONString(mAuthLoginResult), 1);
                                        PCPrefer.setLong("last_guest_login_time", 0L);
                                        PCPrefer.setString(PCPrefer.GUEST_ACCOUNT, "");
                                        ToastUtils.dzCenterToast(mContext, "绑定成功");
                                        LoginHelper.loginFinish(mContext, account, 1);
                                        dismiss();
                                        LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);
                                    } catch (Exception e) {
                                        ToastUtils.dzCenterToast(mContext, "网络请求超时，请检查网络状态后重试");
                                    }
                                } else {
                                    LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);
                                    // On a failed bind the server's own message is shown to the
                                    // user.
                                    ToastUtils.dzCenterToast(mContext, baseSvrResult.getMsg());
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                LoginReport.event("guestBind", "guestBind_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                                ToastUtils.dzCenterToast(mContext, "请稍后重试");
                            }
                        });
    }

    /**
     * Records the number as mNumber and requests an SMS code through UserApi. The ret is logged
     * for every reply, whether it succeeded or not.
     */
    protected void sendCode() {
        mNumber = mNumberET.getText().toString();
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).sendPhoneCode(mNumber), new Consumer<BaseSvrResult>() {
            @Override
            public void accept(BaseSvrResult baseSvrResult) throws Exception {
                LoginReport.event("guestBind", "guestBind_sendPhoneCode_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);
                if (baseSvrResult.isSuccess()) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSendTV.setEnabled(false);
                            // The listener is registered before the counter is added and started,
                            // so it receives the first tick for this number.
                            CountDownHelper.addListener(mNumber, new CountDownHelper.onCountGap() {
                                @Override
                                public void onCount(long millisUntilFinished) {
                                    if (millisUntilFinished > 0) {
                                        // Example: 8500 ms left gives 8 and the text "08秒后重发";
                                        // 12000 ms gives "12秒后重发". Only single digits get the
                                        // leading zero.
                                        int count = (int) millisUntilFinished / 1000;
                                        mSendTV.setText((count > 9 ? "" : "0") + count + "秒后重发");

                                    } else {
                                        // At zero the original text returns and the button can be
                                        // pressed again.
                                        mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                                        mSendTV.setEnabled(true);
                                    }
                                }
                            });
                            CountDownHelper.addCounter(mNumber);
                            CountDownHelper.start(mNumber);
                        }
                    });

                } else {
                    // 1010 shows a toast about sending too often, 1049 one about too many codes
                    // sent today, and any other ret a generic send failure.
                    switch (baseSvrResult.getRet()) {
                        case 1010:
                            ToastUtils.dzCenterToast(mContext, "发送验证码操作过于频繁，请稍后再试");
                            break;
                        case 1049:
                            ToastUtils.dzCenterToast(mContext, "今日手机验证码发送次数过多，请明日再来");
                            break;
                        default:
                            ToastUtils.dzCenterToast(mContext, "发送验证码失败，请稍后再试");
                            break;
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A network error restores the button text; the button was disabled only on
                // success, so it is still enabled here.
                mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                LoginReport.event("guestBind", "guestBind_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                ToastUtils.dzCenterToast(mContext, "请重试");
            }
        });
    }

    /**
     * Shared by focus, send and bind. It rejects an empty field or a number that
     * StringUtils.isChinaPhoneLegal refuses, and shows the matching toast itself, so callers only
     * log the event.
     */
    protected boolean checkNumber() {
        String number = mNumberET.getText().toString();
        if (TextUtils.isEmpty(number)) {
            ToastUtils.dzCenterToast(mContext, "请输入手机号");
            return false;
        }
        if (!StringUtils.isChinaPhoneLegal(number)) {
            ToastUtils.dzCenterToast(mContext, "请输入正确的手机号");
            return false;
        }
        return true;
    }

    /**
     * Enables the bind button when both fields have any text; the content is not validated here.
     * The default mipmap is set first and then replaced by a configured image path when one
     * exists.
     */
    private void setButtonBg() {
        String number = mNumberET.getText().toString();
        String code = mCodeET.getText().toString();
        boolean enable = !TextUtils.isEmpty(number) && !TextUtils.isEmpty(code);
        View btn = findViewById(ResourceHelper.getId(mContext, "bind_tv"));
        btn.setEnabled(enable);
        btn.setBackgroundResource(enable ? R.mipmap.button_clickable : R.mipmap.button_unclickable);
        if (enable) {
            if (mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getButtonBackground())) {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getButtonBackground()));
            } else
                btn.setBackgroundResource(R.mipmap.button_clickable);
        } else {
            // A custom disabled-button image is used only on SDK versions above 1.6.4; otherwise
            // the default mipmap stays.
            if (SdkVersion.gt("1.6.4") && mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getUnclickableButtonBackground())) {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getUnclickableButtonBackground()));
            } else
                btn.setBackgroundResource(R.mipmap.button_unclickable);
        }
    }

    /**
     * Applies the optional styling from mConfigEntity after the base class has applied its own;
     * without a config nothing here changes.
     */
    @Override
    protected void setConfig() {
        super.setConfig();
        if (mConfigEntity == null)
            return;


        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor())) {
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // color it recognizes.
            mSendTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
        }
        setButtonBg();
        // The custom background for the send button is also limited to SDK versions above 1.6.4.
        if (SdkVersion.gt("1.6.4") && !TextUtils.isEmpty(mConfigEntity.getVerifyCodeBackground())) {
            mSendTV.setBackground(Drawable.createFromPath(mConfigEntity.getVerifyCodeBackground()));
        }
    }

    @Override
    public void show() {
        super.show();
        // The load event is logged after the dialog is shown, with type 3; dismiss logs the
        // matching unload with type 4.
        LoginReport.event("guestBind", "guestBind_load", 3, getStayTime(), "success", "", source);
    }

    /**
     * Must be called before the bind can do anything. It also pushes the auth data into PCUser
     * right away and returns this for chaining.
     */
    public GuestBindDialog setGuestInfo(AuthLoginResult authLoginResult, String en_account) {
        mAuthLoginResult = authLoginResult;
        PCUser.getInstance().setAuthLoginData(mAuthLoginResult);
        mGuestAccount = en_account;
        return this;
    }

    public GuestBindDialog setSource(String source) {
        this.source = source;
        return this;
    }

    /**
     * Every exit goes through here (close, return, successful bind), so each one logs an unload
     * event after the base dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        LoginReport.event("guestBind", "guestBind_unload", 4, getStayTime(), "success", "", source);
    }

    /**
     * Retrofit interface for the two guest-bind endpoints; both send the signed map as query
     * parameters. detect serves the focus, send and bind checks, and bind returns the result
     * carrying the refresh token.
     */
    protected interface BindApi {
        @GET("/v1/gamebindable")
        Flowable<BaseSvrResult> detect(@QueryMap Map<String, String> map);

        @GET("/v1/gamebindphone")
        Flowable<GuestBindRefreshResult> bind(@QueryMap Map<String, String> map);
    }
}
