/*
 * Runs a phone-number and verification-code login dialog. The user types a number that must pass
 * StringUtils.isChinaPhoneLegal, asks for a code, then submits both. sendCode requests the code
 * and, on success, attaches a countdown listener keyed by mNumber in CountDownHelper; that
 * listener drives the resend label. Typing a different valid number, or dismissing the dialog,
 * detaches it. login chains the phone login request through LoginHelper's real-name and check
 * steps, then hands off to LoginNavigator. Most user actions are reported through LoginReport
 * under the "regloginphone" page name.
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
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.onekey.AuthConfigCreator;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.CountDownHelper;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class PhoneLoginDialog extends BaseProtocolDialog {

    /**
     * The two input fields and the send-code button. The button's text also shows the remaining
     * resend time.
     */
    private EditText mNumberET, mCodeET;
    private TextView mSendTV;

    /**
     * Holds the number a code was requested for, set in the send click or by setAccount, and used
     * as the CountDownHelper key. It stays null until one of those runs.
     */
    private String mNumber;
    /**
     * Set only by fromOneKey. It makes the return button go back to BeltadorSDK.localPhoneAuth
     * instead of opening LocalAccountDialog.
     */
    private boolean mFromOneKey = false;

    public PhoneLoginDialog(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
        // Layout and view ids are resolved by resource name through ResourceHelper, so these names
        // must match the layout's.
        setContentView(ResourceHelper.getLayout(mContext, "dialog_phone_login"));

        mNumberET = findViewById(ResourceHelper.getId(mContext, "phone_number_et"));
        mCodeET = findViewById(ResourceHelper.getId(mContext, "phone_code_et"));
        mSendTV = findViewById(ResourceHelper.getId(mContext, "get_code_tv"));

        // The return button starts visible only when a local account exists; fromOneKey can reveal
        // it later.
        if (AccountDAO.hasLocalAccount()) {
            findViewById(ResourceHelper.getId(mContext, "return_rl")).setVisibility(View.VISIBLE);
        }


        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginReport.event("regloginphone", "regloginphone_exit_click", 1, getStayTime(), "success", "");
                // Tells the Unity side the youth login route ended with code -2 and "cancel", so
                // the caller gets a result even though no login happened.
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-2, "cancel"));
                if (SdkVersion.gt("1.8.9")) {
                    PCAnalyse.getInstance().routerReport("Login", "fail", "cancel", 1, 1);
                }
                dismiss();
            }
        });
        findViewById(ResourceHelper.getId(mContext, "password_login_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginReport.event("regloginphone", "regloginphone_passLogin_click", 1, getStayTime(), "success", "");
                // Passes the typed text, even if empty or invalid, to the password dialog. That
                // dialog is shown before this one is dismissed, and dismiss also detaches the
                // countdown listener.
                new PasswordLoginDialog(mContext).setAccount(mNumberET.getText().toString()).show();
                dismiss();
            }
        });
        findViewById(ResourceHelper.getId(mContext, "return_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // agreeReport here logs the regloginphone_back_click event; see its override
                // below.
                agreeReport();
                if (mFromOneKey) {
                    BeltadorSDK.localPhoneAuth(AuthConfigCreator.CHANNEL_PORTRAIT);
                    dismiss();
                } else {
                    new LocalAccountDialog(mContext).show();
                    dismiss();
                }
            }
        });

        // The number is checked when its field loses focus. checkNumber shows a toast on failure,
        // so leaving an empty field also prompts the user.
        mNumberET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    boolean result = checkNumber();
                    LoginReport.event("regloginphone", "regloginphone_enterAcct_click", 1, getStayTime(), result ? "success" : "wrongFormatAcct", "");
                }
            }
        });
        mNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String s = charSequence.toString();
                // Runs on every edit, so the login button stays enabled only while both fields
                // have text.
                setButtonBg();
                // A different valid number cancels the countdown of the previous one
                if (!TextUtils.isEmpty(s) && StringUtils.isChinaPhoneLegal(s) && !s.equals(mNumber)) {
                    // Retyping the same number as mNumber keeps the running countdown on the
                    // label. A partial or invalid number changes nothing, so the label keeps
                    // counting until a full, different, valid number appears.
                    CountDownHelper.removeListener();
                    mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                    mSendTV.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setButtonBg();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mNumber is updated only after the format check, so on this path the number sent
                // always passed checkNumber.
                if (checkNumber()) {
                    mNumber = mNumberET.getText().toString();
                    sendCode();
                } else {
                    LoginReport.event("regloginphone", "regloginphone_sendPhoneCode_click", 1, getStayTime(), "wrongFormatAcct", "");
                }
            }
        });
        // Login starts disabled; setButtonBg enables it once both fields have text.
        findViewById(ResourceHelper.getId(mContext, "login_tv")).setEnabled(false);
        findViewById(ResourceHelper.getId(mContext, "login_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without prior agreement, a confirm dialog is shown. Agreeing there sets
                // mIsAgree, refreshes the protocol icon and goes straight on to login, so the user
                // does not tap again.
                if (mIsAgree) {
                    login();
                } else {
                    LoginPrivacyConfirmDialog confirmDialog = new LoginPrivacyConfirmDialog(mContext, "regloginphone");
                    confirmDialog.setOnPrivacyAgreeCallback(() -> {
                        confirmDialog.dismiss();

                        agreeReport();
                        mIsAgree = true;
                        setProtocolIcon();

                        login();
                    });
                    confirmDialog.show();
                }
            }
        });
    }

    /**
     * Checks in order: number format, then a non-empty code, then agreement. Each failure logs
     * commit_click with its reason ("wrongFormatAcct", "nullCode", "rejectProt") and returns
     * before any request is made.
     */
    private void login() {
        if (!checkNumber()) {
            LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), "wrongFormatAcct", "");
            return;
        }
        String validateCode = mCodeET.getText().toString();
        if (TextUtils.isEmpty(validateCode)) {
            ToastUtils.dzCenterToast(mContext, "请输入验证码");
            LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), "nullCode", "");
            return;
        }
        if (!mIsAgree) {
            ToastUtils.dzCenterToast(mContext, "请先阅读并同意相关政策条款");
            LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), "rejectProt", "");
            return;
        }
        // The number is read again from the field rather than from mNumber. Login therefore uses
        // the current text even if the code was requested for another number.
        String number = mNumberET.getText().toString();

        showLoading("登录中");
        // The request runs on the io scheduler and its result is handled on the main thread. On
        // success, doOnNext saves the account and auth data before the LoginHelper steps run. On
        // failure it throws, so the chain skips straight to the error consumer below.
        Flowable<AuthLoginResult> phoneFlowable = RetrofitClient.create(UserApi.class).phoneRegLogin(number, validateCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<AuthLoginResult>() {
                    @Override
                    public void accept(AuthLoginResult result) throws Exception {
                        if (result.isSuccess()) {
                            // Stores the account under the number with type 1 and the whole result
                            // serialized with fastjson.
                            AccountDAO.updateAccount(number, 1, JSON.toJSONString(result));
                            PCUser.getInstance().setAuthLoginData(result);

                            if (SdkVersion.gt("1.8.9")) {
                                PCAnalyse.getInstance().routerReport(result.getIsnew() == 1 ? "Regitser" : "Login", "success", String.valueOf(result.getRet()), 1, 1);
                            }
                            LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), String.valueOf(result.getRet()), "");

                            return;
                        }
                        if (SdkVersion.gt("1.8.9")) {
                            PCAnalyse.getInstance().routerReport(result.getIsnew() == 1 ? "Regitser" : "Login", "fail", String.valueOf(result.getRet()), 1, 1);
                        }
                        LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), String.valueOf(result.getRet()), "");
                        // Codes -12 and -13 get fixed network messages; any other failure passes
                        // the server's message to the user.
                        if (result.getRet() == -12) {
                            throw new LoginUIException("请连接网络后重试");
                        } else if (result.getRet() == -13) {
                            throw new LoginUIException("网络超时，建议切换到良好网络环境后重试");
                        }
                        PGLog.d("login failed" + result.getMsg());
                        throw new LoginUIException(result.getMsg());
                    }
                });

        // Each LoginHelper step wraps the previous flowable, so the real-name step runs after the
        // phone login and the check step after both. The subscriber receives the final
        // YouthResult.
        Flowable<QueryRNResult> rnFlowable = LoginHelper.addRealName(phoneFlowable, mContext, number);
        Flowable<YouthResult> checkFlowable = LoginHelper.addCheckLogin(rnFlowable, mContext);
        checkFlowable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YouthResult>() {
                               @Override
                               public void accept(YouthResult youthResult) throws Exception {
                                   // On success the loader is hidden, LoginNavigator is given the
                                   // number with type 1, and the dialog is dismissed, which also
                                   // detaches the countdown listener.
                                   dismissLoading();
                                   LoginNavigator.loginSuccess(mContext, number, 1);
                                   dismiss();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                dismissLoading();
                                // A LoginUIException with eType 1 shows its message and keeps the
                                // dialog open for a retry; eType 2 closes the dialog silently. Any
                                // other error, or other eType, falls through to the generic report
                                // and the "try again later" toast.
                                if (throwable instanceof LoginUIException) {
                                    int eType = ((LoginUIException) throwable).eType;
                                    if (eType == 1) {
                                        PGLog.d("login failed" + throwable.getMessage());
                                        ToastUtils.dzCenterToast(mContext, throwable.getMessage());
                                        return;
                                    } else if (eType == 2) {
                                        dismiss();
                                        return;
                                    }
                                }

                                if (SdkVersion.gt("1.8.9")) {
                                    PCAnalyse.getInstance().routerReport("Login", "fail", throwable.getMessage(), 1, 1);
                                }
                                // The throwable message goes into the msg field of the extra
                                // JSON-style string.
                                LoginReport.event("regloginphone", "regloginphone_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                                ToastUtils.dzCenterToast(mContext, "请稍后重试");
                                PGLog.d("login failed" + throwable.getMessage());
                            }
                        });
    }

    /**
     * Posts a code request for mNumber through SimpleRequestPoster.commit, with one consumer for
     * server results and one for request errors. The click handler sets mNumber just before
     * calling this.
     */
    private void sendCode() {
        showLoading("发送中");
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).sendPhoneCode(mNumber),
                new Consumer<BaseSvrResult>() {
                    @Override
                    public void accept(BaseSvrResult baseSvrResult) throws Exception {
                        dismissLoading();
                        // Every server reply is logged with its ret code before success or failure
                        // is decided.
                        LoginReport.event("regloginphone", "regloginphone_sendPhoneCode_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "");
                        if (baseSvrResult.isSuccess()) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The button is disabled for the countdown. The listener's
                                    // zero-or-below branch restores the label and re-enables it.
                                    mSendTV.setEnabled(false);
                                    CountDownHelper.addListener(mNumber, new CountDownHelper.onCountGap() {
                                        @Override
                                        public void onCount(long millisUntilFinished) {
                                            if (millisUntilFinished > 0) {
                                                // The cast applies before the division: 59500 ms
                                                // gives 59 and shows "59秒后重发", while 5000 ms gives
                                                // 5 and is zero-padded to "05秒后重发".
                                                int intSecond = (int) millisUntilFinished / 1000;
                                                mSendTV.setText((intSecond > 9 ? "" : "0") + intSecond + "秒后重发");
                                            } else {
                                                mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                                                mSendTV.setEnabled(true);
                                            }
                                        }
                                    });
                                    // The listener is attached before the counter for mNumber is
                                    // added and started.
                                    CountDownHelper.addCounter(mNumber);
                                    CountDownHelper.start(mNumber);
                                }
                            });
                        } else {
                            // -12 means no network, -13 a timeout, 1010 requests too frequent and
                            // 1049 the daily limit; any other ret gets a generic failure toast.
                            // The countdown is not started, so the button stays enabled.
                            switch (baseSvrResult.getRet()) {
                                case -12:
                                    ToastUtils.dzCenterToast(mContext, "请连接网络后重试");
                                    break;
                                case -13:
                                    ToastUtils.dzCenterToast(mContext, "网络超时，建议切换到良好网络环境后重试");
                                    break;
                                case 1010:
                                    ToastUtils.dzCenterToast(mContext, "发送验证码操作过于频繁，请稍后再试");
                                    break;
                                case 1049:
                                    ToastUtils.dzCenterToast(mContext, "今日手机验证码发送次数过多，请明日再来");
                                    break;
                                default:
                                    ToastUtils.dzCenterToast(mContext, "发送验证码失败，请稍后再试");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        LoginReport.event("regloginphone", "regloginphone_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                        // Only the label is reset. The button was never disabled for this request,
                        // so it is still clickable.
                        mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                        ToastUtils.dzCenterToast(mContext, "请重试");
                    }
                }
        );
    }

    /**
     * Returns false with a toast for an empty number and with another toast for a badly formatted
     * one. Because of these toasts, every call site can show a message.
     */
    private boolean checkNumber() {
        String numberStr = mNumberET.getText().toString();
        if (TextUtils.isEmpty(numberStr)) {
            ToastUtils.dzCenterToast(mContext, "请输入手机号");
            return false;
        }
        if (!StringUtils.isChinaPhoneLegal(numberStr)) {
            ToastUtils.dzCenterToast(mContext, "请输入正确的手机号");
            return false;
        }
        return true;
    }

    @Override
    public void setButtonBg() {
        // Only non-emptiness is tested, not format. For example, "123" plus a code still enables
        // the button; login then rejects the number through checkNumber.
        boolean hasContent = !TextUtils.isEmpty(mNumberET.getText().toString()) && !TextUtils.isEmpty(mCodeET.getText().toString());
        View loginBtn = findViewById(ResourceHelper.getId(mContext, "login_tv"));
        loginBtn.setEnabled(hasContent);
        // The default background is set first, and the branches below then replace it with the
        // configured image when one is given.
        loginBtn.setBackgroundResource(hasContent ? R.mipmap.button_clickable : R.mipmap.button_unclickable);

        if (hasContent) {
            if (mConfigEntity == null || TextUtils.isEmpty(mConfigEntity.getButtonBackground())) {
                loginBtn.setBackgroundResource(R.mipmap.button_clickable);
            } else {
                // The configured background is a file path decoded with Drawable.createFromPath.
                loginBtn.setBackground(Drawable.createFromPath(mConfigEntity.getButtonBackground()));
            }
        } else {
            if (SdkVersion.gt("1.6.4") && mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getUnclickableButtonBackground())) {
                loginBtn.setBackground(Drawable.createFromPath(mConfigEntity.getUnclickableButtonBackground()));
            } else {
                loginBtn.setBackgroundResource(R.mipmap.button_unclickable);
            }
        }
    }

    @Override
    public void agreeReport() {
        LoginReport.event("regloginphone", "regloginphone_back_click", 1, getStayTime(), "success", "");
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        if (mConfigEntity == null) return;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // configured color must be a valid color string.
        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor())) {
            mSendTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
            ((TextView) findViewById(ResourceHelper.getId(mContext, "password_login_tv"))).setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
        }
        // The verify-code button background is loaded from the configured file path when one is
        // set.
        if (SdkVersion.gt("1.6.4") && !TextUtils.isEmpty(mConfigEntity.getVerifyCodeBackground())) {
            mSendTV.setBackground(Drawable.createFromPath(mConfigEntity.getVerifyCodeBackground()));
        }
    }

    @Override
    public void dismiss() {
        // removeListener takes no number, so it detaches whatever listener is registered. This
        // runs before the base dismiss, so later ticks do not update this dialog's views.
        CountDownHelper.removeListener();
        super.dismiss();
        LoginReport.event("regloginphone", "regloginphone_unload", 4, getStayTime(), "success", "");
    }

    @Override
    protected String[] getProtocolPrefixSuffix() {
        // The first element is the text before the protocol links and the second, here empty, the
        // text after. The prefix says unregistered numbers are turned into an account once
        // verified.
        return new String[]{"未注册的手机号验证后自动创建蓝鲸账号，且我已阅读并同意", ""};
    }

    @Override
    public void show() {
        // The label is reset unless CountDownHelper still holds a counter for mNumber. In that
        // case the remaining time set by the countdown listener is left showing.
        if (TextUtils.isEmpty(mNumber) || !CountDownHelper.contains(mNumber)) {
            mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
        }
        super.show();
        // The load event is logged after the base show.
        LoginReport.event("regloginphone", "regloginphone_load", 3, getStayTime(), "success", "");
    }

    public PhoneLoginDialog setAccount(String account) {
        // mNumber must be assigned before setText. setText fires onTextChanged, which then sees
        // the text equal to mNumber and keeps any running countdown instead of resetting the
        // label.
        mNumber = account;
        mNumberET.setText(account);
        if (CountDownHelper.contains(account)) {
            mSendTV.setEnabled(false);
            // Re-attaches the same tick handling that sendCode uses, so a countdown begun earlier
            // for this number carries on in this dialog.
            CountDownHelper.addListener(mNumber, new CountDownHelper.onCountGap() {
                @Override
                public void onCount(long millisUntilFinished) {
                    if (millisUntilFinished > 0) {
                        int intSecond = (int) millisUntilFinished / 1000;
                        mSendTV.setText((intSecond > 9 ? "" : "0") + intSecond + "秒后重发");
                    } else {
                        mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                        mSendTV.setEnabled(true);
                    }
                }
            });
        }
        // Returns this for chaining, as in new PhoneLoginDialog(ctx).setAccount(n).show().
        return this;
    }

    /**
     * Shows the return button even without a local account. With the flag set, that button goes
     * back to BeltadorSDK.localPhoneAuth with the portrait channel.
     */
    public PhoneLoginDialog fromOneKey() {
        mFromOneKey = true;
        findViewById(ResourceHelper.getId(mContext, "return_rl")).setVisibility(View.VISIBLE);
        return this;
    }
}
