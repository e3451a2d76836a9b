/*
 * Guest-to-phone binding dialog used from the API route, which reports its outcome to Unity
 * through sendCB2Unity. The constructor loads the current auth result and the stored guest
 * account, shows the close button and hides the return button. bindGuest posts a signed request
 * carrying the guest id, token, phone and code. On success it turns the stored auth into a
 * non-guest one, hands the guest account, phone and updated auth to AccountDAO, clears the guest
 * markers and sends result 0. Closing the dialog sends -2.
 */
package com.beltador.pcsdktp.paperlogin.dialog;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.gamelib.utils.UrlSignUtils;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.GuestBindRefreshResult;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.ResourceHelper;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class GuestBindApiDialog extends GuestBindDialog {
    public GuestBindApiDialog(Context context) {
        super(context);

        // Both values are read once at construction; bindGuest depends on them and returns without
        // doing anything when the auth result is null.
        mAuthLoginResult = PCUser.getInstance().getAuth();
        mGuestAccount = PCPrefer.getString(PCPrefer.GUEST_ACCOUNT, "");

        findViewById(ResourceHelper.getId(mContext, "close_rl")).setVisibility(View.VISIBLE);
        findViewById(ResourceHelper.getId(mContext, "close_rl")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit event is reported with status success, then Unity receives the -2
                // result that this dialog sends on close.
                LoginReport.event("guestBind", "guestBind_exit_click", 1,
                        getStayTime(), "success", "", source);

                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/guest/ui",
                        JSON.toJSONString(new BaseResult(-2, "")));
                dismiss();
            }
        });
        // Return is hidden, leaving close as the only visible button.
        findViewById(ResourceHelper.getId(mContext, "return_rl")).setVisibility(View.GONE);
    }

    @Override
    protected void bindGuest(final String account, String vCode) {
        if (mAuthLoginResult == null) {
            return;
        }

        // Starts from UrlSignUtils.signMap() and adds the binding fields. The account is sent
        // under "phone", and autoreg is always "true".
        Map<String, String> map = UrlSignUtils.signMap();
        map.put("gid", mAuthLoginResult.getNid());
        map.put("token", mAuthLoginResult.getToken());
        map.put("phone", account);
        map.put("code", vCode);
        map.put("autoreg", "true");
        SimpleRequestPoster.commit(RetrofitClient.create(BindApi.class).bind(map),
                new Consumer<GuestBindRefreshResult>() {
                    @Override
                    public void accept(GuestBindRefreshResult baseSvrResult) throws Exception {
                        // Every server response is reported with its ret code before success is
                        // checked.
                        LoginReport.event("guestBind", "guestBind_commit_click", 1,
                                getStayTime(), String.valueOf(baseSvrResult.getRet()), "", source);

                        if (baseSvrResult.isSuccess()) {
                            // The in-memory auth is updated before setAuthLoginData, so the stored
                            // copy carries the new refresh token and isguest 0.
                            mAuthLoginResult.setRefresh_token(baseSvrResult.getRefreshToken());
                            mAuthLoginResult.setIsguest(0);
                            PCUser.getInstance().setAuthLoginData(mAuthLoginResult);
                            // AccountDAO receives the old guest account, the bound phone and the
                            // updated auth as JSON.
                            AccountDAO.updateGuestAccount(mGuestAccount, account, JSON.toJSONString(mAuthLoginResult), 1);
                            // Sets last_guest_login_time to 0 and empties GUEST_ACCOUNT once the
                            // guest has been bound.
                            PCPrefer.setLong("last_guest_login_time", 0L);
                            PCPrefer.setString(PCPrefer.GUEST_ACCOUNT, "");
                            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/guest/ui",
                                    JSON.toJSONString(new BaseResult(0, "")));
                            ToastUtils.dzCenterToast(mContext, "绑定成功");
                            dismiss();
                        } else {
                            // On a non-success ret the dialog stays open and shows the server's
                            // message, so the user can submit again.
                            ToastUtils.dzCenterToast(mContext, baseSvrResult.getMsg());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Request errors are reported as fail, with the exception message in a
                        // small JSON string, and the dialog stays open with a retry toast.
                        LoginReport.event("guestBind", "guestBind_commit_click", 1,
                                getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}", source);
                        ToastUtils.dzCenterToast(mContext, "请稍后重试");
                    }
                });
    }
}
