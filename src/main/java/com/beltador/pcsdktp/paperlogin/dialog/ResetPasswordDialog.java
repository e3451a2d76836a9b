/*
 * Builds and runs the reset-password dialog: the user enters a phone number or email, requests a
 * verification code, types a new password, and submits. Every network step first calls
 * detectAccount on the entered account, and only on a positive existence result goes on to
 * sendCode or reset, which pick the phone or email endpoint by the account's format. The field
 * mNumber records the account a code was requested for and keys the shared CountDownHelper timer
 * that disables and relabels the send button. Nearly every user action and outcome is also
 * reported through LoginReport under the resetPass page, with getStayTime as the duration.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.app.Activity;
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
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AccountDetectResult;
import com.beltador.gamelib.model.bean.BaseSvrResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.KeyboardUtils;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.CountDownHelper;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

/**
 * 重置密码对话框
 */
public class ResetPasswordDialog extends BaseDialog {
    private EditText mAccountET;
    private EditText mCodeET;
    private TextView mSendTV;
    private EditText mPwdET;
    /**
     * Whether the password field shows plain text; toggled by the eye button and starts false to
     * match the masking set near the end of the constructor.
     */
    private boolean mPwdVisible = false;

    /**
     * Account the last code request was made for, set when the send button passes checkNumber; it
     * keys the CountDownHelper listener and counter, and the account watcher compares against it
     * so retyping the same number keeps a running countdown.
     */
    private String mNumber;

    /**
     * Inflates the layout by resource name, looks up the views and wires every listener, so the
     * fields and buttons are live as soon as the dialog is built; setAccount can prefill the
     * account afterwards.
     */
    public ResetPasswordDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getLayout(context, "dialog_reset_password"));

        // Views are found by name through ResourceHelper, so the layout must define account_et,
        // account_code_et, get_code_tv and password_et or findViewById returns null for them.
        mAccountET = findViewById(ResourceHelper.getId(mContext, "account_et"));
        mCodeET = findViewById(ResourceHelper.getId(mContext, "account_code_et"));
        mSendTV = findViewById(ResourceHelper.getId(mContext, "get_code_tv"));
        mPwdET = findViewById(ResourceHelper.getId(mContext, "password_et"));

        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button counts as a cancelled login: it logs the exit click, hands a
                // BaseResult with code -2 and message cancel to the SDK callback for the youth
                // login route, and only then dismisses, which in turn logs the unload event.
                LoginReport.event("resetPass", "resetPass_exit_click", 1, getStayTime(), "success", "");
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(
                        -2, "cancel"));
                // The router failure report is sent only when SdkVersion.gt reports the running
                // SDK as newer than the given version string.
                if (SdkVersion.gt("1.8.9")) {
                    PCAnalyse.getInstance().routerReport("Login", "fail", "cancel", 0, 0);
                }
                dismiss();
            }
        });

        findViewById(ResourceHelper.getId(mContext, "return_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("resetPass", "resetPass_back_click", 1, getStayTime(), "success", "");
                // Going back opens a fresh password-login dialog; the typed account is carried
                // over only if it already passes the phone or email check, so a malformed value is
                // dropped.
                PasswordLoginDialog dialog = new PasswordLoginDialog(mContext);
                String number = mAccountET.getText().toString();
                if (StringUtils.isChinaPhoneLegal(number) || StringUtils.isEmail(number)) {
                    dialog.setAccount(number);
                }
                dialog.show();
                dismiss();
            }
        });

        // Leaving the account field validates its format and, if valid, asks the server whether
        // the account exists, purely for early feedback; nothing is stored from the result, and
        // the send and submit paths repeat the lookup.
        mAccountET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!checkNumber()) {
                        LoginReport.event("resetPass", "resetPass_enterAcct_click", 1, getStayTime(), "wrongFormatAcct", "");
                        return;
                    }
                    SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).detectAccount(mAccountET.getText().toString()),
                            new Consumer<AccountDetectResult>() {
                                @Override
                                public void accept(AccountDetectResult accountDetectResult) throws Exception {
                                    String msg = "账号不存在";
                                    // Result mapping: ret -12 and -13 get fixed network toasts,
                                    // any other unsuccessful result shows the server message, and
                                    // a successful lookup toasts only when the account does not
                                    // exist; an existing account logs success and returns without
                                    // a toast.
                                    if (accountDetectResult.getRet() == -12) {
                                        msg = "请连接网络后重试";
                                    } else if (accountDetectResult.getRet() == -13) {
                                        msg = "网络超时，建议切换到良好网络环境后重试";
                                    } else if (!accountDetectResult.isSuccess()) {
                                        msg = accountDetectResult.getMsg();
                                    } else {
                                        if (accountDetectResult.isExists()) {
                                            LoginReport.event("resetPass", "resetPass_enterAcct_click", 1, getStayTime(), "success", "");
                                            return;
                                        }
                                        LoginReport.event("resetPass", "resetPass_enterAcct_click", 1, getStayTime(), "acctNotExist", "");
                                    }
                                    ToastUtils.dzCenterToast(mContext, msg);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // Transport errors are logged, not toasted; the exception
                                    // message is wrapped into a small hand-built JSON object for
                                    // the report.
                                    LoginReport.event("resetPass", "resetPass_enterAcct_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                                    PGLog.d(throwable.getMessage());
                                }
                            });
                }
            }
        });

        mAccountET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates the submit button, which needs all three fields
                // non-empty.
                setButtonBg();

                String number = s.toString();
                // Typing a different valid phone number detaches the countdown listener and
                // re-enables the send button, so the new number can request a code at once; an
                // email, an invalid number, or the same number as mNumber leaves the current
                // countdown state untouched.
                if (!TextUtils.isEmpty(number) && StringUtils.isChinaPhoneLegal(number) &&
                        !number.equals(mNumber)) {
                    CountDownHelper.removeListener();
                    mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                    mSendTV.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The code and password watchers only refresh the submit button state.
        mCodeET.addTextChangedListener(new TextWatcher() {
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

        // Send flow: validate the format, show the loading dialog, remember the account in
        // mNumber, then confirm it exists before sendCode. sendCode dismisses the loading dialog
        // itself on every outcome, so this handler dismisses it only on the paths that stop here.
        mSendTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkNumber()) {
                    showLoading("发送中");
                    mNumber = mAccountET.getText().toString();
                    SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class)
                            .detectAccount(mNumber), new Consumer<AccountDetectResult>() {
                        @Override
                        public void accept(AccountDetectResult accountDetectResult) throws Exception {
                            // Existence is checked before success here, so a result with isExists
                            // true goes to sendCode regardless of ret; otherwise the same -12,
                            // -13, server-message and not-found mapping as the focus check
                            // applies, with the matching report event.
                            if (accountDetectResult.isExists()) {
                                sendCode();
                            } else {
                                dismissLoading();
                                if (accountDetectResult.getRet() == -12) {
                                    ToastUtils.dzCenterToast(mContext, "请连接网络后重试");
                                } else if (accountDetectResult.getRet() == -13) {
                                    ToastUtils.dzCenterToast(mContext, "网络超时，建议切换到良好网络环境后重试");
                                } else if (!accountDetectResult.isSuccess()) {
                                    ToastUtils.dzCenterToast(mContext, accountDetectResult.getMsg());
                                    LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + accountDetectResult.getMsg() + "\"}");
                                } else {
                                    ToastUtils.dzCenterToast(mContext, "账号不存在");
                                    LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), "acctNotExist", "wrongFormatAcct");
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            dismissLoading();
                            LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                            ToastUtils.dzCenterToast(mContext, "请稍后重试");
                            PGLog.d(throwable.getMessage());
                        }
                    });
                } else {
                    LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), "wrongFormatAcct", "");
                }
            }
        });

        // Mask the password by default; HideReturnsTransformationMethod is used when the user
        // unmasks it.
        mPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
        findViewById(ResourceHelper.getId(mContext, "password_visible_cons")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Flip visibility, swap the transformation and the eye icon, then move the cursor
                // to the end so typing continues after the existing text.
                mPwdVisible = !mPwdVisible;
                mPwdET.setTransformationMethod(mPwdVisible ?
                        HideReturnsTransformationMethod.getInstance() :
                        PasswordTransformationMethod.getInstance());
                ((ImageView) findViewById(ResourceHelper.getId(mContext, "visible_iv"))).setImageResource(mPwdVisible ? R.mipmap.pwd_visible : R.mipmap.pwd_gone);
                mPwdET.setSelection(mPwdET.getText().length());
            }
        });

        // Losing focus checks the password with the same rules verify uses: empty, fewer than 6 or
        // more than 20 characters each toast and log a reason, and only a 6 to 20 character
        // password logs success. For example a 5-character password shows the minimum-length toast
        // and logs wrongFormatPass.
        mPwdET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(mPwdET.getText().toString())) {
                        ToastUtils.dzCenterToast(mContext, "请输入密码");
                        LoginReport.event("resetPass", "resetPass_enterPass_click", 1, getStayTime(), "nullPass", "");
                        return;
                    }
                    if (mPwdET.getText().toString().length() < 6) {
                        ToastUtils.dzCenterToast(mContext, "密码长度不得少于6位");
                        LoginReport.event("resetPass", "resetPass_enterPass_click", 1, getStayTime(), "wrongFormatPass", "");
                        return;
                    }
                    if (mPwdET.getText().toString().length() > 20) {
                        ToastUtils.dzCenterToast(mContext, "密码长度不得多于20位");
                        LoginReport.event("resetPass", "resetPass_enterPass_click", 1, getStayTime(), "wrongFormatPass", "");
                        return;
                    }
                    LoginReport.event("resetPass", "resetPass_enterPass_click", 1, getStayTime(), "success", "");
                }
            }
        });

        findViewById(ResourceHelper.getId(mContext, "commit_tv")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify();
            }
        });
    }

    /**
     * Submits the reset. Only the account format is checked before the request; after
     * detectAccount answers, checks run in a fixed order (network codes, other server failure,
     * existence, empty code, empty password, length 6 to 20) and the first failure becomes the
     * toast. Only when all pass does reset run, with the loading dialog left open because reset
     * dismisses it.
     */
    private void verify() {
        // Hide the keyboard before any toast or loading dialog appears.
        KeyboardUtils.hideKeyboard(mAccountET);
        if (!checkNumber()) {
            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "wrongFormatAcct", "");
            return;
        }
        showLoading("提交中");
        final String account = mAccountET.getText().toString();
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).detectAccount(account),
                new Consumer<AccountDetectResult>() {
                    @Override
                    public void accept(AccountDetectResult accountDetectResult) throws Exception {
                        // Code and password are read when the server answers, so edits made while
                        // the lookup is in flight are what gets checked and submitted.
                        final String code = mCodeET.getText().toString();
                        final String password = mPwdET.getText().toString();
                        String msg = "";
                        if (accountDetectResult.getRet() == -12) {
                            msg = "请连接网络后重试";
                        } else if (accountDetectResult.getRet() == -13) {
                            msg = "网络超时，建议切换到良好网络环境后重试";
                        } else if (!accountDetectResult.isSuccess()) {
                            msg = accountDetectResult.getMsg();
                        } else if (!accountDetectResult.isExists()) {
                            msg = "账号不存在";
                            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "acctNotExist", "");
                        } else if (TextUtils.isEmpty(code)) {
                            msg = "请输入验证码";
                            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "nullCode", "");
                        } else if (TextUtils.isEmpty(password)) {
                            msg = "请输入密码";
                            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "nullPass", "");
                        } else if (password.length() < 6) {
                            msg = "密码长度不得少于6位";
                            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "wrongFormatPass", "");
                        } else if (password.length() > 20) {
                            msg = "密码长度不得多于20位";
                            LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "wrongFormatPass", "");
                        } else {
                            reset(account, code, password);
                            return;
                        }
                        // Every branch that set a message lands here; the reset branch returned
                        // above.
                        dismissLoading();
                        ToastUtils.dzCenterToast(mContext, msg);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        ToastUtils.dzCenterToast(mContext, "请稍后重试");
                        LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                        PGLog.d(throwable.getMessage());
                    }
                });
    }

    /**
     * Sends the new password with the code to the email endpoint when the account matches the
     * email format; anything else, such as a phone number, goes to the phone endpoint.
     */
    private void reset(final String account, String code, String password) {
        Flowable<BaseSvrResult> api;
        if (StringUtils.isEmail(account)) {
            // Email codes are sent upper-cased; phone codes go as typed.
            api = RetrofitClient.create(UserApi.class).resetEmailPassword(account, password, code.toUpperCase());
        } else {
            api = RetrofitClient.create(UserApi.class).resetPhonePassword(account, password, code);
        }
        SimpleRequestPoster.commit(api, new Consumer<BaseSvrResult>() {
            @Override
            public void accept(BaseSvrResult baseSvrResult) throws Exception {
                dismissLoading();
                // On success the login dialog opens with the account prefilled before this one is
                // dismissed, so the user can log in with the new password straight away.
                if (baseSvrResult.isSuccess()) {
                    new PasswordLoginDialog(mContext).setAccount(account).show();
                    ToastUtils.dzCenterToast(mContext, "修改成功");
                    LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "success", "");
                    dismiss();
                } else {
                    // The whole server result is serialized with fastjson for the failure report;
                    // the toast uses the server message unless ret is -12 or -13, which get fixed
                    // network messages.
                    LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "fail", JSON.toJSONString(baseSvrResult));
                    String msg = baseSvrResult.getMsg();
                    if (baseSvrResult.getRet() == -12) {
                        msg = "请连接网络后重试";
                    } else if (baseSvrResult.getRet() == -13) {
                        msg = "网络超时，建议切换到良好网络环境后重试";
                    }
                    ToastUtils.dzCenterToast(mContext, msg);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                dismissLoading();
                ToastUtils.dzCenterToast(mContext, "请稍后重试");
                LoginReport.event("resetPass", "resetPass_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
            }
        });
    }

    /**
     * Requests a verification code for the current account text: a number passing
     * isChinaPhoneLegal goes to sendPhoneCode, anything else to sendEmailCode. It is called only
     * after the send handler has confirmed the account exists, with the loading dialog still
     * showing.
     */
    private void sendCode() {
        Flowable<BaseSvrResult> api;
        String number = mAccountET.getText().toString();
        if (StringUtils.isChinaPhoneLegal(number)) {
            api = RetrofitClient.create(UserApi.class).sendPhoneCode(number);
        } else {
            api = RetrofitClient.create(UserApi.class).sendEmailCode(mAccountET.getText().toString());
        }
        SimpleRequestPoster.commit(api, new Consumer<BaseSvrResult>() {
            @Override
            public void accept(BaseSvrResult baseSvrResult) throws Exception {
                dismissLoading();
                // The ret code itself is logged as the outcome, so success and each failure code
                // appear as separate values.
                LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), String.valueOf(baseSvrResult.getRet()), "");
                if (baseSvrResult.isSuccess()) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSendTV.setEnabled(false);
                            // Register a listener keyed by mNumber, then create and start the
                            // counter for that key; the listener relabels the button each tick and
                            // restores the default label and enabled state when the remaining time
                            // is no longer positive.
                            CountDownHelper.addListener(mNumber, new CountDownHelper.onCountGap() {
                                @Override
                                public void onCount(long millisUntilFinished) {
                                    if (millisUntilFinished > 0) {
                                        // Seconds are truncated and padded to two digits: 45300 ms
                                        // gives 45 and the label 45秒后重发, while 5000 ms gives
                                        // 05秒后重发.
                                        int second = (int) millisUntilFinished / 1000;
                                        mSendTV.setText((second > 9 ? "" : "0") + second + "秒后重发");
                                    } else {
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
                    // Known failure codes get specific toasts: 1010 too frequent, 1049 too many
                    // sends today, -13 timeout, -12 no network; any other code gets a generic
                    // send-failed toast.
                    switch (baseSvrResult.getRet()) {
                        case 1010:
                            ToastUtils.dzCenterToast(mContext, "发送验证码操作过于频繁，请稍后再试");
                            break;
                        case 1049:
                            ToastUtils.dzCenterToast(mContext, "今日手机验证码发送次数过多，请明日再来");
                            break;
                        case -13:
                            ToastUtils.dzCenterToast(mContext, "网络超时，建议切换到良好网络环境后重试");
                            break;
                        case -12:
                            ToastUtils.dzCenterToast(mContext, "请连接网络后重试");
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
                dismissLoading();
                // A transport error restores the default button label; no countdown was started on
                // this path.
                mSendTV.setText(ResourceHelper.getString(mContext, "get_verify_code"));
                LoginReport.event("resetPass", "resetPass_sendPhoneCode_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                ToastUtils.dzCenterToast(mContext, "请重试");
            }
        });
    }

    /**
     * Shared format gate for the focus check, send and submit: an empty account, or one that is
     * neither a phone number nor an email, shows a toast and returns false, so callers only need
     * to log their own event.
     */
    private boolean checkNumber() {
        String number = mAccountET.getText().toString();
        if (TextUtils.isEmpty(number)) {
            ToastUtils.dzCenterToast(mContext, "请输入账号名");
            return false;
        }
        if (StringUtils.isChinaPhoneLegal(number) || StringUtils.isEmail(number)) {
            return true;
        } else {
            ToastUtils.dzCenterToast(mContext, "请输入正确的账号名");
            return false;
        }
    }

    /**
     * Prefills the account and returns this for chaining; setting the text fires the account
     * watcher, so the submit state refreshes and a different valid phone number re-enables the
     * send button.
     */
    public ResetPasswordDialog setAccount(String account) {
        mAccountET.setText(account);
        return this;
    }

    /**
     * Enables submit only when account, code and password are all non-empty, then picks its
     * background: the default image first, replaced by a config image file when mConfigEntity
     * supplies one. The configured disabled image is used only on SDK versions newer than the
     * checked one; older versions always show the default disabled image.
     */
    private void setButtonBg() {
        boolean clickable = !TextUtils.isEmpty(mAccountET.getText().toString()) &&
                !TextUtils.isEmpty(mCodeET.getText().toString()) &&
                !TextUtils.isEmpty(mPwdET.getText().toString());
        View button = findViewById(ResourceHelper.getId(mContext, "commit_tv"));
        button.setEnabled(clickable);
        button.setBackgroundResource(clickable ? R.mipmap.button_clickable : R.mipmap.button_unclickable);
        if (clickable) {
            if (mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getButtonBackground())) {
                // The config value is a file path loaded with Drawable.createFromPath.
                button.setBackground(Drawable.createFromPath(mConfigEntity.getButtonBackground()));
            } else {
                button.setBackgroundResource(R.mipmap.button_clickable);
            }
        } else {
            if (SdkVersion.gt("1.6.4")) {
                if (mConfigEntity != null && !TextUtils.isEmpty(mConfigEntity.getUnclickableButtonBackground())) {
                    button.setBackground(Drawable.createFromPath(mConfigEntity.getUnclickableButtonBackground()));
                } else {
                    button.setBackgroundResource(R.mipmap.button_unclickable);
                }
            } else {
                button.setBackgroundResource(R.mipmap.button_unclickable);
            }
        }
    }

    /**
     * Applies the base config, then, if a config exists, recolors the send text, re-runs
     * setButtonBg so the submit button picks up the configured images, and on newer SDK versions
     * sets the send button background from a file path.
     */
    @Override
    protected void setConfig() {
        super.setConfig();
        if (mConfigEntity == null) {
            return;
        }
        if (!TextUtils.isEmpty(mConfigEntity.getButtonColor())) {
            // The configured value must be a colour string Color.parseColor accepts, such as
            // #RRGGBB; anything else throws.
            mSendTV.setTextColor(Color.parseColor(mConfigEntity.getButtonColor()));
        }
        setButtonBg();

        if (SdkVersion.gt("1.6.4") && !TextUtils.isEmpty(mConfigEntity.getVerifyCodeBackground())) {
            mSendTV.setBackground(Drawable.createFromPath(mConfigEntity.getVerifyCodeBackground()));
        }
    }

    @Override
    public void show() {
        // Load and unload are logged with event types 3 and 4 after the base show and dismiss, so
        // every path that dismisses, including close, back and a successful reset, reports the
        // unload.
        super.show();
        LoginReport.event("resetPass", "resetPass_load", 3, getStayTime(), "success", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LoginReport.event("resetPass", "resetPass_unload", 4, getStayTime(), "success", "");
    }

}
