package com.beltador.pcsdktp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alipay.sdk.app.PayTask;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.beltador.compat.PCSDKCompat;
import com.beltador.compat.PayHelper;
import com.beltador.compat.SdkVersion;
import com.beltador.compat.lifecycle.ActivityLifecycleDelegate;
import com.beltador.compat.login.LoginCompat;
import com.beltador.compat.router.RouterCompat;
import com.beltador.eki_library.log.PGLog;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCAnalyse;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.api.UserApi;
import com.beltador.gamelib.model.bean.AuthLoginResult;
import com.beltador.gamelib.model.bean.ChargeEntity;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.gamelib.model.bean.UiConfigEntity;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.model.bean.result.QueryRNResult;
import com.beltador.gamelib.model.bean.result.YouthResult;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.gamelib.utils.StringUtils;
import com.beltador.gamelib.utils.ToastUtils;
import com.beltador.pcsdktp.compat.BeltadorLoginCompat;
import com.beltador.pcsdktp.compat.PaperRouterInterceptor;
import com.beltador.pcsdktp.compat.UiConfig;
import com.beltador.pcsdktp.oceanengine.BytedanceApplog;
import com.beltador.pcsdktp.onekey.AuthConfigCreator;
import com.beltador.pcsdktp.onekey.AuthDialogConfig;
import com.beltador.pcsdktp.onekey.Protocol;
import com.beltador.pcsdktp.onekey.Report;
import com.beltador.pcsdktp.paperlogin.AccountDAO;
import com.beltador.pcsdktp.paperlogin.CountDownHelper;
import com.beltador.pcsdktp.paperlogin.LoginHelper;
import com.beltador.pcsdktp.paperlogin.LoginNavigator;
import com.beltador.pcsdktp.paperlogin.LoginReport;
import com.beltador.pcsdktp.paperlogin.dialog.GuestBindApiDialog;
import com.beltador.pcsdktp.paperlogin.dialog.LoadingDialog;
import com.beltador.pcsdktp.paperlogin.dialog.LocalAccountDialog;
import com.beltador.pcsdktp.paperlogin.dialog.PhoneLoginDialog;
import com.beltador.pcsdktp.paperlogin.dialog.RealNameVerifyDialog;
import com.beltador.pcsdktp.paperlogin.exception.LoginUIException;
import com.beltador.pcsdktp.paperpay.OrderConfigApi;
import com.beltador.pcsdktp.paperpay.PayChooseDialog;
import com.beltador.pcsdktp.paperpay.PayWayConfig;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the process holds one pending payment, one payment dialog and one
 * phone-auth session at a time; a new pay or auth call replaces the previous one's state.
 */
public class BeltadorSDK {

    /**
     * Created in initSDK from WX_APP_ID and used by pay only to ask whether WeChat is installed;
     * the payment request itself goes through a separate instance registered with the app id
     * carried in the order.
     */
    private static IWXAPI api;
    /**
     * These five strings come from parseSDKParams and stay null until initSDK runs, so before that
     * getChargeType returns null and pay cannot match them.
     */
    private static String WX_APP_ID;
    private static String WXChargeType;
    private static String WXSandBoxChargeType;
    private static String ALIChargeType;
    private static String ALISandBoxChargeType;

    /**
     * Tag on the Message that carries an Alipay result map from the payment thread to mHandler;
     * messages with any other what value are ignored.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Obtained anew in routerPhoneAuth and localPhoneAuth and shared by their listeners and
     * quitLoginPage; it is null until the first auth attempt, which is why quitLoginPage checks
     * it.
     */
    private static PhoneNumberAuthHelper mPhoneNumberAuthHelper;
    /**
     * Replaced on every auth attempt before the helper instance is fetched with it, so only the
     * latest flow's listener is passed to the helper.
     */
    private static TokenResultListener mTokenListener;

    /**
     * Written only by setAgree and cleared by logout; onUserAgreementAgreed does not touch it, so
     * userAgree reflects the last setAgree call.
     */
    private static boolean mAgreed = false;

    /**
     * The order last passed to pay, read later by the result callbacks and getOrderId; it is
     * assigned only in pay, so after a payment it still holds that order.
     */
    private static ChargeEntity mPayData;

    /**
     * Epoch milliseconds at which the one-key auth step settled; 0 means unset, logout resets it,
     * and getStayTime measures from it.
     */
    private static long mCreateTime = 0;

    /**
     * At most one payment dialog is kept: payUI dismisses the old one before creating another, and
     * the lifecycle hooks in initSDK pause and resume its countdown.
     */
    private static PayChooseDialog mPayDialog;
    /**
     * True after payUI, false after getChargeType; the pay result callbacks read it to decide
     * whether to answer the game directly or to hand the outcome to mPayDialog.
     */
    private static boolean mUIMode = false;

    /**
     * Filled by readDefaultProtocolConfiguration; volatile so a list written from the idle
     * callback is seen by getProtocols on other threads, which hands out clones rather than the
     * shared items.
     */
    private static volatile List<Protocol> protocols;

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class, so
     * Alipay results posted from the payment thread are handled there.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    PGLog.d("AliPay: "  + payResult.toString());
                    // The raw status is parsed to an int for the charge log before it is mapped,
                    // so "9000" is logged as 9000.
                    PCAnalyse.getInstance().sendChargeTLog(mPayData, 1, Integer.parseInt(resultStatus));
                    final int SUCCESS = 0;
                    final int DEALING = 1;
                    final int ERROR = 2;
                    final int CANCEL = 3;
                    final int REPEAT = 4;
                    // Stays -1 for any status not listed below, which sends the default branch of
                    // the second switch to payFailed with the raw status and result text.
                    int result = -1;
                    switch (resultStatus) {

                        // 判断resultStatus 为9000则代表支付成功
                        case "9000":
                            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                            result = SUCCESS;
                            break;
                        // 判断resultStatus 为8000则代表订单处理中
                        case "8000":
                            result = DEALING;
                            break;
                        // 6004, 6001 and 6002 are mapped to ERROR, CANCEL and REPEAT; the second
                        // switch then decides which callback each one reaches.
                        case "6004":
                            result = ERROR;
                            break;
                        case "6001":
                            result = CANCEL;
                            break;
                        case "6002":
                            result = REPEAT;
                            break;
                        default:
                            break;
                    }
                    // 8000 和 6004 也按成功回调
                    switch (result){
                        case SUCCESS:
                        case DEALING:
                        case ERROR: paySuccess();break;
                        // REPEAT is reported as a timeout, so status "6002" reaches the game as
                        // ret -13 outside UI mode, or mPayDialog.payTimeout inside it.
                        case CANCEL:payCancel();break;
                        case REPEAT:payTimeout();break;
                        default:
                            payFailed(resultStatus,resultInfo);break;
                    }
                default:
                    break;
            }
        }
    };
    /**
     * Explicit override from setUiConfig; when it is null, getUiConfig builds a fresh object on
     * every call instead of storing one here.
     */
    private static volatile UiConfig uiConfig;

    /**
     * Reads every key through the current activity, so PCSDK must already hold an activity when
     * initSDK runs.
     */
    private static void parseSDKParams() {
        WX_APP_ID = ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "WX_APP_ID");
        WXChargeType = ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "WXChargeType");
        WXSandBoxChargeType = ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "WXSandBoxChargeType");
        ALIChargeType = ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "ALIChargeType");
        ALISandBoxChargeType = ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "ALISandBoxChargeType");
    }

    /**
     * Order matters: the config strings must be loaded before the WeChat API is created from
     * WX_APP_ID, and initCallback is sent last so the game only hears success once all hooks are
     * in place.
     */
    public static void initSDK() {
        parseSDKParams();
        // Protocol parsing is postponed to main-thread idle time so asset reading does not delay
        // startup; getProtocols loads on demand if asked earlier.
        performReadDefaultProtocolConfigurationTask();

        LoginCompat.setCompat(new BeltadorLoginCompat());
        LoginCompat.listenLoginRouters();
        RouterCompat.addInterceptor(new PaperRouterInterceptor());
        // Registered on the application rather than an activity, so it keeps closing the auth page
        // on SIM loss for the life of the process.
        SimStateChangedReceiver receiver = new SimStateChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SimStateChangedReceiver.ACTION_SIM_STATE_CHANGED);
        PCSDK.getInstance().getApplication().registerReceiver(receiver, filter);

        // The payment dialog countdown stops while the activity is paused and restarts on resume;
        // any CountDownHelper timer is cancelled when an activity is destroyed.
        PCSDKCompat.addActivityLifeCycleListener(new ActivityLifecycleDelegate() {
            @Override
            public void onResume(Activity activity) {
                if (mPayDialog != null) {
                    mPayDialog.startCount();
                }
            }

            @Override
            public void onPause(Activity activity) {
                if (mPayDialog != null) {
                    mPayDialog.cancelCount();
                }
            }

            @Override
            public void onDestroy(Activity activity) {
                CountDownHelper.cancel();
            }
        });

        api = WXAPIFactory.createWXAPI(PCSDK.getInstance().getActivity(), WX_APP_ID);
        PCSDK.getInstance().initCallback(0, "ok");
    }

    /**
     * A stored account opens LocalAccountDialog; otherwise one-key phone auth starts with the
     * portrait layout.
     */
    public static void login() {
        if (AccountDAO.hasLocalAccount()) {
            new LocalAccountDialog(PCSDK.getInstance().getActivity()).show();
        } else {
            localPhoneAuth(AuthConfigCreator.CHANNEL_PORTRAIT);
        }
    }

    /**
     * The logout event is reported only when a local account exists, but the stay timer and
     * agreement flag are always reset and the game always gets ret 0.
     */
    public static void logout() {
        if (AccountDAO.hasLocalAccount())
            LoginReport.event("loginOut", "loginOut_load", 1, 0, "success", "");
        mCreateTime = 0;
        mAgreed = false;
        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/logout", JSON.toJSONString(new BaseResult(0, "")));
    }

    /**
     * Without a logged-in auth the game gets ret -1 with "not login" and no dialog opens.
     */
    public static void bindUi(String source) {
        if (PCUser.getInstance().getAuth() == null) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/guest/ui", JSON.toJSONString(new BaseResult(-1, "not login")));
            return;
        }
        new GuestBindApiDialog(PCSDK.getInstance().getContext()).setSource(source).show();
    }

    /**
     * Asks the server for the real-name state first. Success with authstatus 0 or 4, or a failure
     * with ret 1024, opens the verify dialog; authstatus 2 or 3 returns -102; other failures
     * forward the server's ret and msg; a network error returns -1.
     */
    public static void realNameUi(String content) {
        if (PCUser.getInstance().getAuth() == null) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(new BaseResult(-1, "not login")));
            return;
        }
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).getRealInfo(PCUser.getInstance().getNid(), PCUser.getInstance().getToken()), new Consumer<QueryRNResult>() {
            @Override
            public void accept(QueryRNResult queryRNResult) throws Exception {
                if (queryRNResult.isSuccess()) {
                    switch (queryRNResult.getAuthstatus()) {
                        case 0:
                        case 4:
                            new RealNameVerifyDialog(PCSDK.getInstance().getActivity()).setContent(content).show();
                            break;
                        // Status 1 ends here with no dialog and no callback to the game.
                        case 1:
                            break;
                        case 2:
                        case 3:
                            PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(new BaseResult(-102, "当前账号已有实名制信息")));
                            break;
                        default:
                            break;
                    }
                } else if (queryRNResult.getRet() == 1024) {
                    new RealNameVerifyDialog(PCSDK.getInstance().getActivity()).setContent(content).show();
                } else {
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(new BaseResult(queryRNResult.getRet(), queryRNResult.getMsg())));
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                PCSDK.getInstance().sendCB2Unity("papersdk://api/account/bind/realname/ui", JSON.toJSONString(new BaseResult(-1, throwable.getMessage())));
            }
        });
    }

    /**
     * The isAgree argument is ignored and mAgreed is not changed; the game always receives ret 0.
     */
    public static void onUserAgreementAgreed(boolean isAgree) {
        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/useragreement", JSON.toJSONString(new BaseResult(0, "")));
    }

    public static boolean userAgree() {
        return mAgreed;
    }

    public static void setAgree(boolean isAgree){
        mAgreed = isAgree;
    }

    /**
     * Requires initSDK for the charge-type strings and api, and a non-null charge type, pay data
     * and order info, since all of them are dereferenced before any branch.
     */
    public static void pay(ChargeEntity data) {

        PGLog.d("支付参数:" + data.getPaydata().getRoleName() + " " + data.getPaydata().getMoney() +
                " " + data.getOrderInfo().getOrderId() + " " + data.getPaydata().getProductName() +
                " " + data.getPaydata().getProductDesc() + " " + data.getPaydata().getExtDetail() +
                " " + data.getOrderInfo().getPayNotifyUrl() + " " + data.getOrderInfo().getSign());

        // Stored before branching so the result callbacks, which arrive later through the handler
        // or other paths, report on this order.
        mPayData = data;
        final String chargeType = data.getChargeType();
        /**微信相关**/
        if (chargeType.equals(WXChargeType) || chargeType.equals(WXSandBoxChargeType) || chargeType.equals("5") || chargeType.equals("6") || chargeType.equals("57") || chargeType.equals("58") ) {
            try {
                if (!api.isWXAppInstalled()) {
                    showTip("未安装微信");
                    BaseResult br = new BaseResult();
                    br.setRet(-3);
                    br.setMsg("未安装微信");
                    payFailed(String.valueOf(-3), "未安装微信");
                    // Without the UI, payFailed has already answered the game.
                    if (mUIMode)
                        PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", JSON.toJSONString(br));
                    return;
                }
                // The order's extra field is read as JSON holding the WeChat request fields; text
                // that cannot be read this way throws inside the try and ends in the catch below
                // as ret -1.
                JSONObject jsonObj = JSON.parseObject(data.getOrderInfo().getOrderExtra());
                // This local instance shadows the field and is registered with the order's app id,
                // which need not equal WX_APP_ID.
                IWXAPI api = WXAPIFactory.createWXAPI(PCSDK.getInstance().getActivity(), jsonObj.getString("appid"));
                api.registerApp(jsonObj.getString("appid"));
                PayReq req = new PayReq();
                req.appId = jsonObj.getString("appid");
                req.partnerId = jsonObj.getString("partnerid");
                req.prepayId = jsonObj.getString("prepayid");
                req.nonceStr = jsonObj.getString("nonce_str");
                req.timeStamp = jsonObj.getString("time_stamp");
                req.packageValue = jsonObj.getString("package");
                req.sign = jsonObj.getString("sign");
                // sendReq only hands the request to WeChat; no outcome is reported from this
                // method on this path.
                api.sendReq(req);

            } catch (Exception e) {
                e.printStackTrace();
                BaseResult br = new BaseResult();
                br.setRet(-1);
                br.setMsg(e.getMessage() + e.getLocalizedMessage());
                payFailed(String.valueOf(-1), e.getMessage());
                if (mUIMode)
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", JSON.toJSONString(br));
            }
            /**支付宝相关**/
        } else {
            // For Alipay the order extra is passed unchanged to payV2 as the order string.
            final String orderInfo = data.getOrderInfo().getOrderExtra();   // 订单信息
            // PayTask.payV2 blocks until the user finishes, so it runs on a new thread and its
            // result map is posted back through mHandler as an SDK_PAY_FLAG message.
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(PCSDK.getInstance().getActivity());
                    Map<String, String> result = alipay.payV2(orderInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * Sets UI mode before the request so later results go to the dialog. A failed config answers
     * ret -1 plus the server code, with a toast that shows a network message for codes -12 and
     * -13; a config without payMsg answers "config error"; otherwise any old dialog is replaced by
     * a new one listing the returned pay ways.
     */
    public static void payUI(final PayData data) {
        mUIMode = true;
        SimpleRequestPoster.commit(RetrofitClient.create(OrderConfigApi.class).getConfig()
                , new Consumer<PayWayConfig>() {
                    @Override
                    public void accept(PayWayConfig payWayConfig) throws Exception {
                        if (!payWayConfig.isSuccess()) {
                            String msg = (payWayConfig.getRet() == -13 || payWayConfig.getRet() == -12) ? "网络超时，请检查当前网络状态" : payWayConfig.getMsg();
                            ToastUtils.dzCenterToast(PCSDK.getInstance().getActivity(), msg);
                            JSONObject jo = new JSONObject();
                            jo.put("ret", -1);
                            jo.put("code", payWayConfig.getRet());
                            jo.put("msg", payWayConfig.getMsg());
                            PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", jo.toJSONString());
                        } else {
                            if (payWayConfig.getConfig() == null || payWayConfig.getConfig().getPayMsg() == null) {
                                JSONObject jo = new JSONObject();
                                jo.put("ret", -1);
                                jo.put("msg", "config error");
                                PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", jo.toJSONString());
                                return;
                            }
                            if (mPayDialog != null) {
                                mPayDialog.dismiss();
                            }
                            mPayDialog = new PayChooseDialog(PCSDK.getInstance().getActivity());
                            mPayDialog.setPay(data).setPayWay(payWayConfig.getConfig().getPayMsg()).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network errors are reported as ret -1 with the throwable message; the
                        // BaseResult is passed as an object here, not as a JSON string.
                        PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", new BaseResult(-1, throwable.getMessage()));
                    }
                });
    }

    /**
     * Picks the charge type for a direct pay call and clears UI mode. When SdkVersion.gt("1.9.0")
     * holds, payMethod 2, 3, 5 and 6 decide it; any other method falls through to the type in
     * extDetail. Sandbox types are used when PayHelper reports a debug pay environment. For
     * example extDetail {"type":"ali","huabeiFirst":true} outside debug sets the pcredit extra and
     * returns ALIChargeType.
     */
    public static String getChargeType(PayData data) {
        mUIMode = false;
        boolean isDebugEnv = PayHelper.isDebugPayEnv();
        if(SdkVersion.gt("1.9.0") ){
            int payMethod = data.getPayMethod();
            if (payMethod == 2) {
                return isDebugEnv? WXSandBoxChargeType : WXChargeType;
            } else if (payMethod == 3) {
                return isDebugEnv? "5":"6";
            } else if (payMethod == 5) {
               return isDebugEnv? ALISandBoxChargeType : ALIChargeType;
            } else if (payMethod == 6) {
                // Method 6 is the Alipay type with specified_channel set to pcredit in the pay
                // data's extra, the same as "ali" with huabeiFirst below.
                JSONObject payJo = new JSONObject();
                payJo.put("specified_channel", "pcredit");
                data.setExtra(payJo);
                return isDebugEnv? ALISandBoxChargeType : ALIChargeType;
            }
        }
        try {
            // An extDetail that cannot be parsed into a JSON object throws and is answered with
            // "type error" by the catch; an unknown type gets the same string.
            JSONObject jo = JSONObject.parseObject(data.getExtDetail());
            String type = jo.getString("type");
            boolean huabeiFirst = jo.getBooleanValue("huabeiFirst");
            if ("wx".equals(type)) {
                return isDebugEnv? WXSandBoxChargeType : WXChargeType;
            } else if ("wxOfficial".equals(type)) {
                return isDebugEnv? "5":"6";
            } else if ("ali".equals(type)) {
                if (huabeiFirst) {
                    JSONObject payJo = new JSONObject();
                    payJo.put("specified_channel", "pcredit");
                    data.setExtra(payJo);
                }
                return isDebugEnv? ALISandBoxChargeType : ALIChargeType;
            } else {
                return "type error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            PGLog.d("get chargetype failed");
            return "type error";
        }
    }

    /**
     * Returns an empty string until pay has stored an order.
     */
    public static String getOrderId() {
        if (mPayData != null) {
            return mPayData.getOrderInfo().getOrderId();
        }
        return "";
    }

    /**
     * The purchase log is sent first in every case. Without UI mode the game gets ret 0 directly;
     * with it, only a dialog that is still showing is told, so with a dismissed dialog nothing is
     * reported.
     */
    public static void paySuccess() {
        BytedanceApplog.purchase(mPayData, 0);
        // The DouyinEvent call needs both the pay data and the order info, so it is skipped when
        // either is missing.
        if (mPayData != null && mPayData.getPaydata() != null && mPayData.getOrderInfo() != null) {
            DouyinEvent.pay(mPayData.getPaydata().getRoleId(), mPayData.getOrderInfo().getOrderId(),
                    mPayData.getPaydata().getProductId(), mPayData.getPaydata().getProductName(),
                    mPayData.getPaydata().getProductDesc(), mPayData.getPaydata().getPrice());
        }
        if (!mUIMode) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", new BaseResult(0, ""));
            return;
        }
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.paySuccess(mPayData.getOrderInfo().getOrderId());
        }
    }

    /**
     * Logs the purchase as -1, then either answers the game with ret -1 and a message of status, a
     * space and info, so ("-3", "x") gives "-3 x", or passes both to a showing dialog.
     */
    public static void payFailed(String resultStatus, String resultInfo) {
        BytedanceApplog.purchase(mPayData, -1);
        if (!mUIMode) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", new BaseResult(-1, resultStatus + " " + resultInfo));
            return;
        }
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.payError(resultStatus, resultInfo, 0);
        }
    }

    /**
     * Cancellation is logged as -2 and sent to the game as ret -2, or passed to a showing dialog.
     */
    public static void payCancel() {
        BytedanceApplog.purchase(mPayData, -2);
        if (!mUIMode) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", new BaseResult(-2, ""));
            return;
        }
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.payCancel();
        }
    }

    /**
     * Logged like a failure with -1 but sent to the game as ret -13; a showing dialog gets the
     * order id instead.
     */
    public static void payTimeout() {
        BytedanceApplog.purchase(mPayData, -1);
        if (!mUIMode) {
            PCSDK.getInstance().sendCB2Unity("papersdk://api/pay/buy", new BaseResult(-13, ""));
            return;
        }
        if (mPayDialog != null && mPayDialog.isShowing()) {
            mPayDialog.payTimeout(mPayData.getOrderInfo().getOrderId());
        }
    }

    /**
     * opType 0 means a check, which only reports whether one-key auth is usable; any other value
     * runs the full login. The previous page is closed, a helper is obtained with a new listener,
     * and checkEnvAvailable(2) starts the flow, whose answers arrive as listener callbacks. The
     * code then picks the next step: 600024 either answers the check or opens the auth page and
     * asks for a token, 600000 logs in with the token, 600001 and 600002 end silently, and
     * everything else is reported as ret -1.
     */
    public static void routerPhoneAuth(final int opType, final AuthConfigCreator creator) {
        final boolean isCheck = opType == 0;
        mTokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                PGLog.d("onTokenSuccess:" + s);
                TokenRet tokenRet = null;
                try {
                    tokenRet = TokenRet.fromJson(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Report.authEvent(opType, tokenRet);
                String url = isCheck ? "papersdk://api/account/youth/phone/automatic/check" : "papersdk://api/account/youth/phone/automatic/login";
                // A reply that TokenRet cannot parse is forwarded raw with ret -1.
                if (tokenRet == null) {
                    PCSDK.getInstance().sendCB2Unity(url, new BaseResult(-1, s));
                    if (!isCheck && SdkVersion.gt("1.8.9"))
                        PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/phone/automatic/login", "Login", "fail", "token null", 1, 3);
                    return;
                }
                if ("600024".equals(tokenRet.getCode())) {
                    if (isCheck) {
                        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/phone/automatic/check", getMsg(0, tokenRet));
                    } else {
                        AuthDialogConfig config = creator.create(PCSDK.getInstance().getActivity(), mPhoneNumberAuthHelper);
                        if (config != null) {
                            config.configAuthPage();
                        }
                        // The token request times out after 30 * 1000 = 30000 milliseconds.
                        mPhoneNumberAuthHelper.getLoginToken(PCSDK.getInstance().getActivity(), 30 * 1000);
                    }
                    return;
                }
                if ("600000".equals(tokenRet.getCode())) {
                    String token = tokenRet.getToken();
                    PGLog.d("onTokenSuccess:   token " + token);
                    routerLogin(token);
                    // The page is closed right after routerLogin starts, without waiting for the
                    // server answer, which reaches the game from routerLogin.
                    mPhoneNumberAuthHelper.quitLoginPage();
                    return;
                }
                if ("600001".equals(tokenRet.getCode())) {
                    return;
                }
                if ("600002".equals(tokenRet.getCode())) {
                    return;
                }
                if (!isCheck && SdkVersion.gt("1.8.9"))
                    PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/phone/automatic/login", "Login", "fail", getMsg(-1, tokenRet), 1, 3);
                PCSDK.getInstance().sendCB2Unity(isCheck ? "papersdk://api/account/youth/phone/automatic/check" : "papersdk://api/account/youth/phone/automatic/login", getMsg(-1, tokenRet));
                return;
            }

            // Any failure is reported once to the game, with parsed codes when available and the
            // raw text otherwise, and the auth page is closed.
            @Override
            public void onTokenFailed(String s) {
                TokenRet tokenRet = null;
                try {
                    tokenRet = TokenRet.fromJson(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Report.authEvent(opType, tokenRet);
                PCSDK.getInstance().sendCB2Unity(isCheck ? "papersdk://api/account/youth/phone/automatic/check" : "papersdk://api/account/youth/phone/automatic/login", tokenRet == null ? JSON.toJSONString(new BaseResult(-1, s)) : getMsg(-1, tokenRet));
                if (!isCheck && SdkVersion.gt("1.8.9"))
                    PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/phone/automatic/login", "Login", "fail", s, 1, 3);
                quitLoginPage();
            }
        };
        // The old helper's page is closed before the field is replaced, since quitLoginPage acts
        // on whichever helper the field holds.
        quitLoginPage();
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(PCSDK.getInstance().getActivity(), mTokenListener);
        mPhoneNumberAuthHelper.setAuthSDKInfo(ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "ALI_AUTH_KEY"));
        mPhoneNumberAuthHelper.checkEnvAvailable(2);
    }

    /**
     * Same start as routerPhoneAuth but with a loading dialog and a fallback: every code not
     * handled below, and every failure, dismisses the loading dialog, closes the page and opens
     * PhoneLoginDialog. Only a parse failure answers the game directly.
     */
    public static void localPhoneAuth(final AuthConfigCreator creator) {
        final LoadingDialog loadingDialog = new LoadingDialog(PCSDK.getInstance().getActivity());
        loadingDialog.show();
        mTokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                PGLog.d("onTokenSuccess:" + s);
                TokenRet tokenRet = null;
                try {
                    tokenRet = TokenRet.fromJson(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (tokenRet == null) {
                    loadingDialog.dismiss();
                    PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/login", new BaseResult(-1, s));
                    if (SdkVersion.gt("1.8.9"))
                        PCAnalyse.getInstance().routerReport("Login", "fail", s, 1, 3);
                    return;
                }
                if ("600024".equals(tokenRet.getCode())) {
                    AuthDialogConfig config = creator.create(PCSDK.getInstance().getActivity(), mPhoneNumberAuthHelper);
                    if (config != null) {
                        config.configAuthPage();
                    }
                    mPhoneNumberAuthHelper.getLoginToken(PCSDK.getInstance().getActivity(), 30 * 1000);
                    return;
                }
                // Codes 600001 and 600002 only record the reported event and start the stay timer
                // that later commit events measure with getStayTime.
                if ("600001".equals(tokenRet.getCode())) {
                    loadingDialog.dismiss();
                    LoginReport.event("automatic", "automatic_load", 3, 0, "success", "");
                    setCreateTime(System.currentTimeMillis());
                    return;
                }
                if ("600002".equals(tokenRet.getCode())) {
                    loadingDialog.dismiss();
                    LoginReport.event("automatic", "automatic_load", 3, 0, "fail", "{\"msg\":\"" + s + "\"}");
                    setCreateTime(System.currentTimeMillis());
                    return;
                }
                // The auth page stays open with its loading hidden; login(token) closes it after
                // the full login chain succeeds.
                if ("600000".equals(tokenRet.getCode())) {
                    String token = tokenRet.getToken();
                    PGLog.d("onTokenSuccess:   token " + token);
                    login(token);
                    mPhoneNumberAuthHelper.hideLoginLoading();
                    return;
                }
                loadingDialog.dismiss();
                quitLoginPage();
                new PhoneLoginDialog(PCSDK.getInstance().getActivity()).show();
            }

            @Override
            public void onTokenFailed(String s) {
                TokenRet tokenRet = null;
                try {
                    tokenRet = TokenRet.fromJson(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Guarded because with mCreateTime at 0, getStayTime would count seconds since the
                // epoch.
                if (mCreateTime != 0)
                    LoginReport.event("automatic", "automatic_commit_click", 1, getStayTime(), "fail", tokenRet == null ? JSON.toJSONString(new BaseResult(-1, s)) : getMsg(-1, tokenRet));

                loadingDialog.dismiss();
                quitLoginPage();
                new PhoneLoginDialog(PCSDK.getInstance().getActivity()).show();
            }
        };
        quitLoginPage();
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(PCSDK.getInstance().getActivity(), mTokenListener);
        mPhoneNumberAuthHelper.setAuthSDKInfo(ResUtils.getStringConfig(PCSDK.getInstance().getActivity(), "ALI_AUTH_KEY"));
        PGLog.d("check " + System.currentTimeMillis());
        mPhoneNumberAuthHelper.checkEnvAvailable(2);
    }

    /**
     * Builds the detailed reply for a token result: outer ret from the caller, outer msg as code
     * followed by message, and thirdMsg with code and message apart. A non-numeric code leaves
     * code at 0. For example ret -1, code "123" and message "abc" give msg "123abc" and thirdMsg
     * ret 123. tokenRet must be non-null; every caller checks this first.
     */
    private static String getMsg(int ret, TokenRet tokenRet) {
        int code = 0;
        try {
            code = Integer.valueOf(tokenRet.getCode());
        } catch (Exception e) {
        }
        PhoneAuthResult result = new PhoneAuthResult();
        BaseResult tpMsg = new BaseResult();
        result.setRet(ret);
        result.setMsg(code + tokenRet.getMsg());
        tpMsg.setRet(code);
        tpMsg.setMsg(tokenRet.getMsg());
        result.setThirdMsg(tpMsg);
        return JSON.toJSONString(result);
    }

    /**
     * Posts the token to phoneAutoLogin; on success the auth data is stored in PCUser, and the
     * whole result is forwarded to the game whether it succeeded or not. A network error is sent
     * as ret -1.
     */
    private static void routerLogin(String token) {
        SimpleRequestPoster.commit(RetrofitClient.create(UserApi.class).phoneAutoLogin(token),
                new Consumer<AuthLoginResult>() {
                    @Override
                    public void accept(AuthLoginResult authLoginResult) throws Exception {
                        if (authLoginResult.isSuccess())
                            PCUser.getInstance().setAuthLoginData(authLoginResult);
                        if (SdkVersion.gt("1.8.9"))
                            PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/phone/automatic/login", authLoginResult.getIsnew() == 1 ? "Regitser" : "Login", authLoginResult.isSuccess() ? "success" : "fail", String.valueOf(authLoginResult.getRet()), 1, 3);
                        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/phone/automatic/login", JSON.toJSONString(authLoginResult));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (SdkVersion.gt("1.8.9"))
                            PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/phone/automatic/login", "Login", "fail", throwable.getMessage(), 1, 3);
                        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/youth/phone/automatic/login", new BaseResult(-1, throwable.getMessage()));
                    }
                });
    }

    /**
     * Runs the full login for a one-key token: the server login, then LoginHelper's real-name and
     * login checks, all while a loading dialog shows. Success hands the account to LoginNavigator
     * and closes the auth page.
     */
    private static void login(String token) {
        // A one-element array lets the anonymous consumers write the phone number back, since
        // captured locals must be effectively final.
        final String[] account = new String[]{""};

        final LoadingDialog loadingDialog = new LoadingDialog(PCSDK.getInstance().getActivity());
        loadingDialog.setHint("登录中").show();
        Flowable<AuthLoginResult> authFlowable = RetrofitClient.create(UserApi.class).phoneAutoLogin(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<AuthLoginResult>() {
                    @Override
                    public void accept(AuthLoginResult authLoginResult) throws Exception {
                        // A successful login is saved through AccountDAO as type 1 with its full
                        // JSON result, and set on PCUser and LoginHelper.
                        if (authLoginResult.isSuccess()) {
                            AccountDAO.updateAccount(authLoginResult.getPhone(),
                                    1, JSON.toJSONString(authLoginResult));
                            PCUser.getInstance().setAuthLoginData(authLoginResult);
                            account[0] = authLoginResult.getPhone();
                            LoginHelper.setAccount(authLoginResult.getPhone());
                            if (SdkVersion.gt("1.8.9"))
                                PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/login", authLoginResult.getIsnew() == 1 ? "Regitser" : "Login", "success", String.valueOf(authLoginResult.getRet()), 1, 3);
                            LoginReport.event("automatic", "automatic_commit_click", 1, getStayTime(), "success", JSON.toJSONString(authLoginResult));
                        } else {
                            if (SdkVersion.gt("1.8.9"))
                                PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/login", authLoginResult.getIsnew() == 1 ? "Regitser" : "Login", "fail", String.valueOf(authLoginResult.getRet()), 1, 3);
                            LoginReport.event("automatic", "automatic_commit_click", 1, getStayTime(), "fail", JSON.toJSONString(authLoginResult));
                            // A failed result becomes a LoginUIException so the chain skips the
                            // later checks and lands in the error consumer; -12 and -13 get
                            // network messages, other codes the server message.
                            if (authLoginResult.getRet() == -12) {
                                throw new LoginUIException("请连接网络后重试");
                            } else if (authLoginResult.getRet() == -13) {
                                throw new LoginUIException("网络超时，建议切换到良好网络环境后重试");
                            } else {
                                PGLog.d("login failed" + authLoginResult.getMsg());
                                throw new LoginUIException(authLoginResult.getMsg());
                            }
                        }
                    }
                });
        final Context context = PCSDK.getInstance().getActivity();
        Flowable<QueryRNResult> queryFlowable = LoginHelper.addRealName(authFlowable, context, account[0]);
        Flowable<YouthResult> checkFlowable = LoginHelper.addCheckLogin(queryFlowable, context);
        // Results and errors are observed on the main thread because both consumers touch dialogs
        // and toasts.
        checkFlowable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<YouthResult>() {
                    @Override
                    public void accept(YouthResult youthResult) throws Exception {
                        loadingDialog.dismiss();
                        LoginNavigator.loginSuccess(context, account[0], 1);
                        quitLoginPage();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loadingDialog.dismiss();
                        // eType 1 shows the exception message and eType 2 just closes the auth
                        // page; neither is reported. Everything else gets a generic failure toast
                        // plus both reports.
                        if (throwable instanceof LoginUIException) {
                            int eType = ((LoginUIException) throwable).eType;
                            if (eType == 1) {
                                PGLog.d("login failed" + throwable.getMessage());
                                ToastUtils.dzCenterToast(context, throwable.getMessage());
                                return;
                            } else if (eType == 2) {
                                quitLoginPage();
                                return;
                            }
                        }
                        ToastUtils.dzCenterToast(context, "登录失败");
                        if (SdkVersion.gt("1.8.9"))
                            PCAnalyse.getInstance().routerReport("papersdk://api/account/youth/login", "Login", "fail", throwable.getMessage(), 1, 3);
                        LoginReport.event("automatic", "automatic_commit_click", 1, getStayTime(), "fail", "{\"msg\":\"" + throwable.getMessage() + "\"}");
                        PGLog.d(throwable.getMessage());
                    }
                });
    }

    /**
     * Toasts must be shown on the UI thread, so the message is posted there whatever thread calls
     * this.
     */
    public static void showTip(final String tip) {
        PCSDK.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PCSDK.getInstance().getActivity(), tip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies a saved account into AccountDAO only when both account and password are non-empty:
     * type 1 when the account is a legal China phone number, else 2. With type 3 the stored guest
     * account is also copied as type 3 if one exists. The game always gets ret 0.
     */
    public static void migrateData(String account, String pwd, int type) {
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd))
            AccountDAO.updateAccount(account, pwd, StringUtils.isChinaPhoneLegal(account) ? 1 : 2);
        if (type == 3 && !TextUtils.isEmpty(PCPrefer.getString(PCPrefer.GUEST_ACCOUNT, "")))
            AccountDAO.updateAccount(PCPrefer.getString(PCPrefer.GUEST_ACCOUNT, ""), PCPrefer.getString(PCPrefer.GUEST_PWD, ""), 3);
        PCSDK.getInstance().sendCB2Unity("papersdk://api/account/migratedata", new BaseResult(0, ""));
    }

    public static void setCreateTime(long currentTimeMillis) {
        mCreateTime = currentTimeMillis;
    }

    /**
     * Whole seconds since mCreateTime, rounded down: created at 1,000,000 ms and read at 1,012,500
     * ms gives 12.
     */
    public static long getStayTime() {
        return (System.currentTimeMillis() - mCreateTime) / 1000;
    }

    /**
     * Does nothing before the first auth attempt, when no helper exists yet.
     */
    private static void quitLoginPage() {
        if (mPhoneNumberAuthHelper != null)
            mPhoneNumberAuthHelper.quitLoginPage();
    }


    /**
     * Closes any open one-key auth page when the SIM is reported absent or unknown; other states
     * and other actions are ignored.
     */
    private static class SimStateChangedReceiver extends BroadcastReceiver {
        private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!ACTION_SIM_STATE_CHANGED.equals(action)) {
                return;
            }
            // The state is read fresh from TelephonyManager rather than from the intent extras.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = tm.getSimState();
            if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                quitLoginPage();
            }
        }
    }

    /**
     * On API 23 and above the read waits until the main looper is idle, and returning false
     * removes the idle handler after its single run; older versions read immediately because
     * getQueue is not available there.
     */
    private static void performReadDefaultProtocolConfigurationTask() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Looper looper = Looper.getMainLooper();
            MessageQueue messageQueue = looper.getQueue();
            messageQueue.addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    readDefaultProtocolConfiguration();
                    return false;
                }
            });
        } else {
            readDefaultProtocolConfiguration();
        }
    }

    /**
     * Tries the app-specific file, then protocol.json, then default.json, and keeps the first that
     * opens; for app id 1001 the first name is protocol/1001.json. Only IOException moves on to
     * the next file. synchronized so the idle read and an on-demand read from getProtocols do not
     * interleave.
     */
    private synchronized static void readDefaultProtocolConfiguration() {
        Context context = PCSDK.getInstance().getApplication();
        int appId = PCSDK.getInstance().getAppId();
        String[] fileNames = new String[] {
                "protocol/" + appId + ".json",
                "protocol/protocol.json",
                "protocol/default.json",
        };
        List<Protocol> list = null;
        for (String fileName: fileNames) {
            try (InputStream is = context.getAssets().open(fileName)) {
                list = JSON.parseObject(is, new TypeReference<List<Protocol>>(){}.getType());
                break;
            } catch (IOException e) {
                PGLog.d(e.getMessage());
            }
        }
        // With no readable asset, three built-in entries are used, so protocols is never left null
        // after this method.
        if (list == null) {
            list = new ArrayList<>();
            list.add(new Protocol("《用户协议》", "https://www.game-studio.example/contract.html"));
            list.add(new Protocol("《隐私协议》", "https://www.game-studio-cn.example/privacy.html"));
            list.add(new Protocol("《儿童隐私协议》", "https://www.game-studio-cn.example/childrenPrivacy.html"));
        }
        protocols = list;
        PGLog.d(protocols.toString());
    }

    /**
     * Loads on demand when the idle read has not happened yet, and returns clones so callers
     * cannot change the shared entries.
     */
    public static List<Protocol> getProtocols() {
        if (protocols == null) {
            readDefaultProtocolConfiguration();
        }
        List<Protocol> result = new ArrayList<>();
        for (Protocol protocol : protocols) {
            result.add(protocol.clone());
        }
        return result;
    }

    public static void setUiConfig(UiConfig uiConfig) {
        BeltadorSDK.uiConfig = uiConfig;
    }

    /**
     * An explicit config wins. Otherwise, when SdkVersion.ge("1.6.2") holds, the PCSDK entity is
     * converted through a JSON round trip into UiConfig; a failed conversion or missing entity
     * falls back to a default UiConfig, so the result is never null.
     */
    public static UiConfig getUiConfig() {
        if (uiConfig != null) {
            return uiConfig;
        }
        UiConfig result = null;
        if (SdkVersion.ge("1.6.2")) {
            UiConfigEntity uiConfigEntity = PCSDK.getInstance().getUiConfigEntity();
            if (uiConfigEntity != null) {
                try {
                    result = JSON.parseObject(JSON.toJSONString(uiConfigEntity), UiConfig.TYPE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (result == null) {
            result = new UiConfig();
        }
        return result;
    }

}
