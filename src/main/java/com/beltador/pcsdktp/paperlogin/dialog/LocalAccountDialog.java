/*
 * The constructor reads AccountDAO's rows once, adds one TextView row per account and highlights
 * the picked row, which starts at index 0. Login turns the picked account into an AuthLoginResult,
 * either by parsing its stored JSON or by an account login request with its stored password. It
 * then stores the answer, installs it on PCUser and runs LoginHelper's real-name and
 * anti-addiction steps before LoginNavigator.loginSuccess. Closing answers the game with -2
 * cancel, "other login" swaps to PhoneLoginDialog, and load and unload events report the time
 * spent on the page.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.R;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;

import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists the accounts stored on this device (newest first, the first one picked) and logs in
 * with the picked one: with its stored login when there is one, else with its stored password.
 */
public class LocalAccountDialog extends BaseDialog {

    private List<AccountDAO.Account> mAccounts;
    /**
     * An index into mAccounts that starts at 0 and follows row taps.
     */
    private int mPicked;

    public LocalAccountDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_local_account);
        findViewById(R.id.close_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("localLogin", "localLogin_exit_click", 1, getStayTime(), "success", "");
                // The game's login request is answered with ret -2 on the youth login URL before
                // the dialog closes.
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-2, "cancel"));
                dismiss();
            }
        });
        findViewById(R.id.other_login_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginReport.event("localLogin", "localLogin_otherLogin_click", 1, getStayTime(), "success", "");
                new PhoneLoginDialog(mContext).show();
                dismiss();
            }
        });
        findViewById(R.id.login_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the empty list: with no stored accounts, mPicked 0 is not below size 0,
                // so the tap does nothing.
                if (mPicked < mAccounts.size()) {
                    login(mAccounts.get(mPicked));
                }
            }
        });
        // Read once, so accounts stored later show up only in a new dialog.
        mAccounts = AccountDAO.getAccounts();
        LinearLayout list = findViewById(R.id.account_list_ll);
        for (int i = 0; i < mAccounts.size(); i++) {
            // index is copied into a final local, so each row's listener keeps its own position.
            final int index = i;
            TextView row = new TextView(context);
            row.setText(mAccounts.get(i).account);
            row.setTextSize(16);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPicked = index;
                    markPicked();
                }
            });
            list.addView(row);
        }
        markPicked();
    }

    /** The picked row is drawn on light orange, the others on white. */
    private void markPicked() {
        LinearLayout list = findViewById(R.id.account_list_ll);
        // Child i stands for account i because rows were added in list order, so the layout must
        // hold no other children.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).setBackgroundColor(i == mPicked ? 0xFFFFE2C4 : 0xFFFFFFFF);
        }
    }

    private void login(final AccountDAO.Account account) {
        showLoading("登录中");
        Flowable<AuthLoginResult> authFlowable;
        // A stored answer is reused with no request; only accounts without one log in with the
        // password from a migration.
        if (!TextUtils.isEmpty(account.auth)) {
            authFlowable = Flowable.just(JSON.parseObject(account.auth, AuthLoginResult.class));
        } else {
            // subscribeOn(io) keeps the request off the main thread; the stored-answer branch
            // needs no scheduler.
            authFlowable = RetrofitClient.create(UserApi.class).accountLogin(account.account, account.pwd)
                    .subscribeOn(Schedulers.io());
        }
        authFlowable = authFlowable.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<AuthLoginResult>() {
                    @Override
                    public void accept(AuthLoginResult result) throws Exception {
                        // Reported before the success check, so failed logins are reported with
                        // their ret as the result.
                        LoginReport.event("localLogin", "localLogin_commit_click", 1, getStayTime(), String.valueOf(result.getRet()), "");
                        if (!result.isSuccess()) {
                            throw new LoginUIException(LoginHelper.message(result));
                        }
                        // Storing the new answer also moves this account to the top of the list
                        // through the new time.
                        AccountDAO.updateAccount(account.account, account.type, JSON.toJSONString(result));
                        // LoginNavigator.loginSuccess reads the auth back from PCUser, so it is
                        // set here before the later steps.
                        PCUser.getInstance().setAuthLoginData(result);
                    }
                });
        // The real-name step runs first with the stored account name, then the anti-addiction
        // check; a throw in any step ends in the error consumer below.
        LoginHelper.addCheckLogin(LoginHelper.addRealName(authFlowable, mContext, account.account), mContext)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YouthResult>() {
                    @Override
                    public void accept(YouthResult youthResult) throws Exception {
                        dismissLoading();
                        // loginSuccess may show GuestTipsDialog for a guest, and this dialog
                        // closes either way.
                        LoginNavigator.loginSuccess(mContext, account.account, account.type);
                        dismiss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoading();
                        // eType 2 means a step already opened its own dialog, so this one closes
                        // without a toast. Other LoginUIExceptions show their message, any other
                        // error shows a general failure text, and the dialog stays open.
                        if (throwable instanceof LoginUIException && ((LoginUIException) throwable).eType == 2) {
                            dismiss();
                            return;
                        }
                        ToastUtils.dzCenterToast(mContext, throwable instanceof LoginUIException
                                ? throwable.getMessage() : "登录失败");
                    }
                });
    }

    @Override
    public void show() {
        super.show();
        LoginReport.event("localLogin", "localLogin_load", 3, 0, "success", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reported after super.dismiss on every dismissal path, including the successful login's.
        LoginReport.event("localLogin", "localLogin_unload", 4, getStayTime(), "success", "");
    }
}
