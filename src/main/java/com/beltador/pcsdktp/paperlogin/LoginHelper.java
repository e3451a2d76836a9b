/*
 * Adds steps to an RxJava login chain. addRealName and addCheckLogin each switch to the io
 * scheduler for one request, return to the main thread, and check the answer in doOnNext, where a
 * thrown LoginUIException ends the chain with an error. Callers nest them as
 * addCheckLogin(addRealName(...)), so the anti-addiction check runs only after the real-name step
 * has passed. AuthPoster installs a login's auth on PCUser before it posts a request.
 */
package com.beltador.pcsdktp.paperlogin;

import android.content.Context;
import android.text.TextUtils;

import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.pcsdktp.paperlogin.dialog.AuthenticateDialog;
import com.beltador.pcsdktp.paperlogin.dialog.CheckLoginNotifyDialog;
import com.beltador.pcsdktp.paperlogin.dialog.RealNameVerifyDialog;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The steps every UI login takes after the server accepted it: the real-name check, then the
 * anti-addiction login check. A step that stops the login opens its dialog and ends the chain with
 * LoginUIException eType 2 (the login dialog closes quietly); a failed request ends it with eType 1
 * (its message is shown).
 */
public class LoginHelper {

    /**
     * Holds the last account given to setAccount (LoginNavigator.finish sets it); addRealName
     * reads it when its own account is empty.
     */
    private static volatile String sAccount;

    /** The account of the current login. */
    public static void setAccount(String account) {
        sAccount = account;
    }

    /**
     * Queries the logged-in account's real-name status: approved (3) goes on; under review (1, 2)
     * opens AuthenticateDialog; none, rejected or no record (1024) opens RealNameVerifyDialog.
     * Without an account (a login that learns it from the server's answer) the dialogs take the
     * one set with {@link #setAccount}.
     */
    public static Flowable<QueryRNResult> addRealName(Flowable<AuthLoginResult> up, final Context context,
                                                      final String account) {
        // flatMap makes one real-info request with each auth's nid and token; doOnNext then runs
        // on the main thread, so it can show dialogs.
        return up.observeOn(Schedulers.io())
                .flatMap(auth -> RetrofitClient.create(UserApi.class).getRealInfo(auth.getNid(), auth.getToken()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> {
                    // A null or empty account falls back to sAccount, which holds whatever
                    // setAccount stored last and may be null.
                    String login = TextUtils.isEmpty(account) ? sAccount : account;
                    // Type is 1 when the account passes isChinaPhoneLegal and 2 otherwise; both
                    // dialogs receive it with the account.
                    int type = StringUtils.isChinaPhoneLegal(login) ? 1 : 2;
                    // The checks run in order, so a failed answer reaches no status test except
                    // through ret 1024, and a success with a status other than 1, 2 or 3 falls
                    // through to RealNameVerifyDialog.
                    if (result.isSuccess() && result.getAuthstatus() == 3) {
                        return;
                    }
                    if (result.isSuccess() && (result.getAuthstatus() == 1 || result.getAuthstatus() == 2)) {
                        new AuthenticateDialog(context).setInfo(result.getRealname(), result.getRealid(), login, type).show();
                        throw new LoginUIException(2, "");
                    }
                    // Both dialog branches show their dialog and then end the chain with eType 2.
                    // Any other failure throws the one-argument LoginUIException carrying
                    // message(result).
                    if (result.isSuccess() || result.getRet() == 1024) {
                        new RealNameVerifyDialog(context).setAccount(login, type).show();
                        throw new LoginUIException(2, "");
                    }
                    throw new LoginUIException(message(result));
                });
    }

    /**
     * The anti-addiction login check: the online-time report of 0 s answers whether the account may
     * play; a ban (loginban 1) opens CheckLoginNotifyDialog with the server's notice.
     */
    public static <T> Flowable<YouthResult> addCheckLogin(Flowable<T> up, final Context context) {
        // Each upstream item, whatever its type, starts one createDurationReport(0) request, and
        // the item itself is discarded.
        return up.observeOn(Schedulers.io())
                .flatMap(ignored -> PCUser.getInstance().createDurationReport(0))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(result -> {
                    // A failed report ends the chain before loginban is looked at.
                    if (!result.isSuccess()) {
                        throw new LoginUIException(message(result));
                    }
                    if (result.loginban == 1) {
                        new CheckLoginNotifyDialog(context).setNotification(result.getMsg()).show();
                        // Unlike the real-name branches, eType 2 here carries the server's msg.
                        throw new LoginUIException(2, result.getMsg());
                    }
                });
    }

    /** Finishes a login without offering the guest binding again (see LoginNavigator). */
    public static void loginFinish(Context context, String account, int accountType) {
        // Calls LoginNavigator.finish directly, skipping the guest check that loginSuccess makes.
        LoginNavigator.finish(account, accountType);
    }

    /** Requests made on behalf of the login auth. */
    public static AuthPoster withLoginResult(AuthLoginResult auth) {
        return new AuthPoster(auth);
    }

    /** Posts requests as {@link SimpleRequestPoster} does, with auth as the logged-in account. */
    public static class AuthPoster {
        private final AuthLoginResult auth;

        AuthPoster(AuthLoginResult auth) {
            this.auth = auth;
        }

        public <T> void commit(Flowable<T> flowable, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
            // Runs before commit, so the request is posted with auth as PCUser's login; it
            // replaces whatever login PCUser held.
            PCUser.getInstance().setAuthLoginData(auth);
            SimpleRequestPoster.commit(flowable, onNext, onError);
        }
    }

    /** The text shown for a failed answer: the network's for -12 and -13, else the server's msg. */
    public static String message(BaseResult result) {
        // E.g. ret -13 returns the fixed timeout text, while any ret other than -12 or -13, 0
        // included, returns getMsg().
        if (result.getRet() == -12) {
            return "请连接网络后重试";
        }
        if (result.getRet() == -13) {
            return "网络超时，建议切换到良好网络环境后重试";
        }
        return result.getMsg();
    }
}
