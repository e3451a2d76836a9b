/*
 * Drives a password login dialog in which the user enters an account and password, and it routes
 * the user to the one-key, phone, reset-password or register flows. initView wires every widget.
 * Losing focus on a field gives early feedback: for the account field, a detectAccount probe
 * checks the account. The login button stays disabled until both fields are non-empty. login()
 * chains the account probe, accountLogin, LoginHelper's real-name and check-login stages and the
 * final navigation into one Flowable, and it converts each rejection into a LoginUIException that
 * the error consumer turns into a toast or a dismissal. show and dismiss are overridden so that
 * every open and close path emits a load or unload report.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.beltador.gamelib.model.bean.AccountDetectResult;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.KeyboardUtils;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.onekey.AuthConfigCreator;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class PasswordLoginDialog extends BaseProtocolDialog {
    private EditText mAccountET;
    private EditText mPwdET;
    /**
     * Tracks whether the password is shown in plain text; it starts false to match the
     * PasswordTransformationMethod set in initView.
     */
    private boolean mPwdVisible = false;
    /**
     * Set only through fromOneKey(); it changes the return button so that it relaunches one-key
     * phone auth instead of opening PhoneLoginDialog.
     */
    private boolean mFromOneKey = false;

    public PasswordLoginDialog(Context context) {
        super(context);
    }

    @Override
    public void initView() {
        super.initView();
        setContentView(ResourceHelper.getLayout(mContext, "dialog_password_login"));
        mAccountET = findViewById(ResourceHelper.getId(mContext, "account_et"));
        mPwdET = findViewById(ResourceHelper.getId(mContext, "password_et"));
        // The field starts masked so that the first toggle click (false to true) switches it to
        // plain text.
        mPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                LoginReport.event("passLogin", "passLogin_exit_click", 1, getStayTime(), "success", "");
                // Closing the dialog tells the Unity side that login was cancelled, with code -2,
                // before dismissing, so the game is not left waiting for a result.
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-2, "cancel"));
                if (SdkVersion.gt("1.8.9")) {
                    PCAnalyse.getInstance().routerReport("Login", "fail", "cancel",
                            1, 2);
                }
                // dismiss() is overridden below, so this path also emits the unload report after
                // the exit report.
                dismiss();
            }
        });
        findViewById(ResourceHelper.getId(mContext, "return_rl")).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                LoginReport.event("passLogin", "passLogin_back_click", 1, getStayTime(), "success", "");
                // The return target depends on how the dialog was opened: a dialog opened with
                // fromOneKey() goes back to local phone auth in portrait, and any other dialog
                // goes to the phone login dialog.
                if (mFromOneKey) {
                    BeltadorSDK.localPhoneAuth(AuthConfigCreator.CHANNEL_PORTRAIT);
                    dismiss();
                } else {
                    returnPhoneLogin();
                }
            }
        });
        findViewById(ResourceHelper.getId(mContext, "reset_password_tv")).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                LoginReport.event("passLogin", "passLogin_resetPass_click", 1, getStayTime(), "success", "");
                ResetPasswordDialog dialog = new ResetPasswordDialog(mContext);
                String number = mAccountET.getText().toString();
                // The reset dialog is pre-filled only when the typed account passes the phone or
                // email check; any other text is dropped rather than copied across.
                if (StringUtils.isChinaPhoneLegal(number) || StringUtils.isEmail(number)) {
                    dialog.setAccount(number);
                }
                dialog.show();
                dismiss();
            }
        });
        TextView register = findViewById(ResourceHelper.getId(mContext, "register_tv"));
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                LoginReport.event("passLogin", "passLogin_register_click", 1, getStayTime(), "success", "");
                // Registering goes through the same hand-off as returning, so the new
                // PhoneLoginDialog receives the typed number if it looks like a phone number.
                returnPhoneLogin();
            }
        });
        findViewById(ResourceHelper.getId(mContext, "password_visible_cons")).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Flipping the flag first lets the transformation method and the eye icon below
                // both read the new state in the same click.
                mPwdVisible = !mPwdVisible;
                mPwdET.setTransformationMethod(mPwdVisible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                ((ImageView) findViewById(ResourceHelper.getId(mContext, "visible_iv")))
                        .setImageResource(mPwdVisible ? com.beltador.pcsdktp.R.mipmap.pwd_visible : com.beltador.pcsdktp.R.mipmap.pwd_gone);
                mPwdET.setSelection(mPwdET.getText().length());//光标重新放置末尾
            }
        });
        mAccountET.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // Only focus loss is handled; gaining focus does nothing, so the account is
                // validated once the user has finished with the field.
                if (!hasFocus) {
                    // checkNumber already shows a toast when the account is empty, so only the
                    // report is needed before bailing out.
                    boolean checkResult = checkNumber();
                    if (!checkResult) {
                        LoginReport.event("passLogin", "passLogin_enterAcct_click", 1, getStayTime(), "wrongFormatPass", "");
                        return;
                    }
                    // This probe is fire-and-forget and gives feedback only: its result does not
                    // block or enable login, which repeats the same detectAccount call in its own
                    // chain.
                    SimpleRequestPoster.commit(
                            RetrofitClient.create(UserApi.class).detectAccount(mAccountET.getText().toString()),
                            new Consumer<AccountDetectResult>() {
                                @Override
                                public void accept(AccountDetectResult accountDetectResult) throws Exception {
                                    String msg;
                                    // Codes -12 and -13 get fixed messages, and any other failure
                                    // shows the server's message; on success a toast is shown only
                                    // when the account does not exist, because an existing account
                                    // returns early after reporting.
                                    if (accountDetectResult.getRet() == -12) {
                                        msg = "请连接网络后重试";
                                    } else if (accountDetectResult.getRet() == -13) {
                                        msg = "网络超时，建议切换到良好网络环境后重试";
                                    } else if (!accountDetectResult.isSuccess()) {
                                        msg = accountDetectResult.getMsg();
                                    } else {
                                        if (accountDetectResult.isExists()) {
                                            LoginReport.event("passLogin", "passLogin_enterAcct_click", 1, getStayTime(), "success", "");
                                            return;
                                        } else {
                                            msg = "账号不存在";
                                            LoginReport.event("passLogin", "passLogin_enterAcct_click", 1, getStayTime(), "acctNotExist", "");
                                        }
                                    }
                                    ToastUtils.dzCenterToast(mContext, msg);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // The error message is embedded by concatenation into a small
                                    // JSON object, used as the report's extra field.
                                    LoginReport.event("passLogin", "passLogin_enterAcct_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                                    PGLog.d(throwable.getMessage());
                                }
                            }
                    );
                }
            }
        });

        mPwdET.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty password on blur shows a prompt and reports nullPass; any non-empty
                    // value reports success with no further check.
                    if (TextUtils.isEmpty(mPwdET.getText().toString())) {
                        ToastUtils.dzCenterToast(mContext, "请输入密码");
                        LoginReport.event("passLogin", "passLogin_enterPass_click", 1, getStayTime(), "nullPass", "");
                        return;
                    }
                    LoginReport.event("passLogin", "passLogin_enterPass_click", 1, getStayTime(), "success", "");
                }
            }
        });
        mAccountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke in either field recomputes whether the login button can be
                // enabled, so the button follows the current contents of both fields.
                setButtonBg();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPwdET.addTextChangedListener(new TextWatcher() {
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
        // The button starts disabled because both fields are empty when the view is built, and
        // setButtonBg enables it once both have text.
        findViewById(ResourceHelper.getId(mContext, "login_tv")).setEnabled(false);
        findViewById(ResourceHelper.getId(mContext, "login_tv")).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // mIsAgree comes from the base protocol dialog; without consent, the privacy
                // dialog must be accepted before login() runs.
                if (mIsAgree) {
                    login();
                } else {
                    LoginPrivacyConfirmDialog dialog = new LoginPrivacyConfirmDialog(mContext, "passLogin");
                    dialog.setOnPrivacyAgreeCallback(() -> {
                        dialog.dismiss();
                        // agreeReport is called before mIsAgree is set to true, so it reports the
                        // agree outcome rather than rejectProt.
                        agreeReport();
                        mIsAgree = true;
                        // The protocol checkbox icon is refreshed after the flag changes so that
                        // the UI shows the consent just given.
                        setProtocolIcon();
                        login();
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Builds and subscribes the whole login chain. Any LoginUIException thrown at a stage skips
     * every later stage and lands in the error consumer. For example, if the account does not
     * exist, accountLogin is never called.
     */
    private void login() {
        // The keyboard is hidden before validation and the loading indicator, so a toast or
        // spinner is not covered by the keyboard.
        KeyboardUtils.hideKeyboard(mAccountET);   //收键盘
        // The account and password are captured once here, so edits made while the request is
        // running do not affect this attempt.
        String account = mAccountET.getText().toString();
        String pwd = mPwdET.getText().toString();
        if (!checkNumber()) {
            LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), "wrongFormatAcct", "");
            return;
        }
        showLoading("登录中");

        // detectAccount runs on the IO scheduler, and its result is checked on the main thread,
        // because the checks write reports and build user-facing messages.
        Flowable<AuthLoginResult> flowable =
                RetrofitClient.create(UserApi.class).detectAccount(account)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Consumer<AccountDetectResult>() {
                            @Override
                            public void accept(AccountDetectResult accountDetectResult) throws Exception {
                                // Checks run in a fixed order: network code, general failure,
                                // existence, then an empty password. The password is therefore
                                // checked only after the account is confirmed to exist.
                                if (accountDetectResult.getRet() == -12) {
                                    throw new LoginUIException("请连接网络后重试");
                                } else if (accountDetectResult.getRet() == -13) {
                                    throw new LoginUIException("网络超时，建议切换到良好网络环境后重试");
                                } else if (!accountDetectResult.isSuccess()) {
                                    throw new LoginUIException(accountDetectResult.getMsg());
                                } else if (!accountDetectResult.isExists()) {
                                    LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), "acctNotExist", "");
                                    throw new LoginUIException("账号不存在");
                                } else if (TextUtils.isEmpty(pwd)) {
                                    LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), "nullPass", "");
                                    throw new LoginUIException("请输入密码");
                                }
                            }
                        })
                        .observeOn(Schedulers.io())
                        .flatMap(new Function<AccountDetectResult, Flowable<AuthLoginResult>>() {
                            @Override
                            public Flowable<AuthLoginResult> apply(AccountDetectResult accountDetectResult) throws Exception {
                                return RetrofitClient.create(UserApi.class).accountLogin(account, pwd);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Consumer<AuthLoginResult>() {
                            @Override
                            public void accept(AuthLoginResult authLoginResult) throws Exception {
                                // On success the account is saved through AccountDAO, together
                                // with the result serialized as JSON. Its type is 1 when
                                // StringUtils.isChinaPhoneLegal accepts it, and 2 for any account
                                // that check rejects. The auth data is then handed to PCUser
                                // before the real-name stage runs.
                                if (authLoginResult.isSuccess()) {
                                    AccountDAO.updateAccount(account, StringUtils.isChinaPhoneLegal(account) ? 1 : 2, JSON.toJSONString(authLoginResult));
                                    PCUser.getInstance().setAuthLoginData(authLoginResult);
                                    if (SdkVersion.gt("1.8.9")) {
                                        PCAnalyse.getInstance().routerReport("Login", "success", String.valueOf(authLoginResult.getRet()),
                                                StringUtils.isChinaPhoneLegal(account) ? 1 : 2, 2);
                                    }
                                    LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), String.valueOf(authLoginResult.getRet()), "");
                                } else {
                                    // A failed login is reported to both analytics channels before
                                    // it is turned into an exception, so the report is sent even
                                    // though the chain then aborts.
                                    if (SdkVersion.gt("1.8.9")) {
                                        PCAnalyse.getInstance().routerReport("Login", "fail", String.valueOf(authLoginResult.getRet()),
                                                StringUtils.isChinaPhoneLegal(account) ? 1 : 2, 2);
                                    }
                                    LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), String.valueOf(authLoginResult.getRet()), "");
                                    if (authLoginResult.getRet() == -12) {
                                        throw new LoginUIException("请连接网络后重试");
                                    } else if (authLoginResult.getRet() == -13) {
                                        throw new LoginUIException("网络超时，建议切换到良好网络环境后重试");
                                    }
                                    PGLog.d("login failed" + authLoginResult.getMsg());
                                    // The fallback uses the server's message, so the toast shows
                                    // whatever the server returned for codes other than -12 and
                                    // -13.
                                    throw new LoginUIException(authLoginResult.getMsg());
                                }
                            }
                        });
        // The login chain is extended by LoginHelper with a real-name query keyed by account, then
        // a check-login stage. Only a YouthResult that passes all stages reaches the success
        // consumer.
        Flowable<QueryRNResult> queryFlowable = LoginHelper.addRealName(flowable, mContext, account);
        Flowable<YouthResult> checkFlowable = LoginHelper.addCheckLogin(queryFlowable, mContext);
        // Switching to the main thread again ensures that the final consumers touch views there,
        // whatever thread the helper stages emit on.
        checkFlowable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YouthResult>() {
                    @Override
                    public void accept(YouthResult youthResult) throws Exception {
                        dismissLoading();
                        // On success the loading indicator is hidden, navigation is handed to
                        // LoginNavigator with the same phone-or-other type (1 or 2) used when
                        // saving, and the dialog is closed.
                        LoginNavigator.loginSuccess(mContext, account, StringUtils.isChinaPhoneLegal(account) ? 1 : 2);
                        dismiss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        // eType 1 shows the exception's own message and keeps the dialog open, and
                        // eType 2 closes it silently. Any other eType, and any other throwable,
                        // such as a network error from Retrofit, falls through to the generic
                        // failure toast and reports.
                        if (throwable instanceof LoginUIException) {
                            int eType = ((LoginUIException) throwable).eType;
                            if (eType == 1) {
                                PGLog.d("login failed" + throwable.getMessage());
                                ToastUtils.dzCenterToast(mContext, throwable.getMessage());
                                return;
                            }
                            if (eType == 2) {
                                dismiss();
                                return;
                            }
                        }
                        ToastUtils.dzCenterToast(mContext, "登录失败");
                        if (SdkVersion.gt("1.8.9")) {
                            PCAnalyse.getInstance().routerReport("Login", "fail", throwable.getMessage(),
                                    StringUtils.isChinaPhoneLegal(account) ? 1 : 2, 2);
                        }
                        LoginReport.event("passLogin", "passLogin_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                        PGLog.d(throwable.getMessage());
                    }
                });
    }

    /**
     * Checks only that the account is non-empty and shows the prompt toast itself, so callers just
     * report and return when it fails. Format is not checked here.
     */
    private boolean checkNumber() {
        String number = mAccountET.getText().toString();
        if (TextUtils.isEmpty(number)) {
            ToastUtils.dzCenterToast(mContext, "请输入账号名");
            return false;
        }
        return true;
    }

    /**
     * Opens PhoneLoginDialog and passes the typed text only if it passes the phone check, then
     * closes this dialog. For example, an email address is not carried over.
     */
    private void returnPhoneLogin() {
        PhoneLoginDialog dialog = new PhoneLoginDialog(mContext);
        String number = mAccountET.getText().toString();
        if (StringUtils.isChinaPhoneLegal(number)) {
            dialog.setAccount(number);
        }
        dialog.show();
        dismiss();
    }

    /**
     * Relies on mAccountET having been assigned in initView. Setting the text also fires the
     * account TextWatcher, which refreshes the login button state. It returns this so that calls
     * can be chained before show().
     */
    public PasswordLoginDialog setAccount(String account) {
        mAccountET.setText(account);
        return this;
    }

    /**
     * Returns this so that it can be chained. It has to be called before the user presses return
     * for the one-key route to take effect.
     */
    public PasswordLoginDialog fromOneKey() {
        mFromOneKey = true;
        return this;
    }

    @Override
    public void setButtonBg() {
        boolean clickable = true;
        if (TextUtils.isEmpty(mAccountET.getText().toString()) || TextUtils.isEmpty(mPwdET.getText().toString())) {
            clickable = false;
        }
        findViewById(ResourceHelper.getId(mContext, "login_tv")).setEnabled(clickable);
        android.view.View btn = findViewById(ResourceHelper.getId(mContext, "login_tv"));
        btn.setEnabled(clickable);
        btn.setBackgroundResource(clickable ? com.beltador.pcsdktp.R.mipmap.button_clickable : com.beltador.pcsdktp.R.mipmap.button_unclickable);
        if (clickable) {
            if (mConfigEntity == null || TextUtils.isEmpty(mConfigEntity.getButtonBackground())) {
                btn.setBackgroundResource(com.beltador.pcsdktp.R.mipmap.button_clickable);
            } else {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getButtonBackground()));
            }
        } else {
            // A custom unclickable background is used only when SdkVersion.gt allows it and the
            // config supplies a path; in every other case the bundled unclickable mipmap is used.
            if (SdkVersion.gt("1.6.4") && mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getUnclickableButtonBackground())) {
                btn.setBackground(Drawable.createFromPath(mConfigEntity.getUnclickableButtonBackground()));
            } else {
                btn.setBackgroundResource(com.beltador.pcsdktp.R.mipmap.button_unclickable);
            }
        }
    }

    @Override
    public void agreeReport() {
        // Reports rejectProt when consent was already given and argee otherwise, so the outcome
        // reflects the state before the toggle takes effect.
        LoginReport.event("passLogin", "passLogin_argeeProtocol_click", 1, getStayTime(), mIsAgree ? "rejectProt" : "argee", "");
    }

    @Override
    protected void setConfig() {
        super.setConfig();
        // Without a config entity only the base styling is applied, and the links keep their
        // layout colors.
        if (mConfigEntity == null) {
            return;
        }
        // Both text links use the configured button color. Color.parseColor throws
        // IllegalArgumentException if the string cannot be parsed.
        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor())) {
            ((TextView) findViewById(ResourceHelper.getId(mContext, "reset_password_tv"))).setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
            ((TextView) findViewById(ResourceHelper.getId(mContext, "register_tv"))).setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
        }
    }

    @Override
    protected String[] getProtocolPrefixSuffix() {
        // The protocol text is given a prefix and an empty suffix, so nothing is appended after
        // the protocol links.
        return new String[]{"我已阅读并同意", ""};
    }

    @Override
    public void show() {
        super.show();
        // The load event is sent after super.show(), so it is recorded only once the dialog has
        // actually been asked to display.
        LoginReport.event("passLogin", "passLogin_load", 3, getStayTime(), "success", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every close path, including close, return, reset, register, success and eType 2 errors,
        // goes through here, so each one emits exactly one unload report.
        LoginReport.event("passLogin", "passLogin_unload", 4, getStayTime(), "success", "");
    }
}
