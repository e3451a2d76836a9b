package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the Aliyun number-auth SDK (com.mobile.auth.gatewayauth): not the real SDK, only
 * the members the SDK calls, plus {@link #setSimNumber} for tests and the start example. The
 * device has no SIM unless a number was given: then every check answers 600007. With a number and
 * an auth key, checkEnvAvailable answers 600024, and getLoginToken "shows" the login page (600001)
 * and, as if the player tapped login at once, answers 600000 with a token for that number that the
 * server stand-in accepts ({@link #TOKEN_PREFIX} + number). Answers come on the main thread.
 */
public class PhoneNumberAuthHelper {

    public static final String TOKEN_PREFIX = "numberauth:";

    private static volatile String simNumber;
    private static PhoneNumberAuthHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile TokenResultListener listener;
    private volatile String authKey;
    private volatile boolean pageShown;

    /** Stand-in only: the SIM's phone number, null for no SIM. */
    public static void setSimNumber(String number) {
        simNumber = number;
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String key) {
        authKey = key;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        System.out.println("[number-auth stand-in] login page: " + config.description);
    }

    /** type 2: the login service. */
    public void checkEnvAvailable(int type) {
        if (TextUtils.isEmpty(authKey)) {
            answer(false, "600017", "AppID、Appkey解析失败", null);
        } else if (simNumber == null) {
            answer(false, "600007", "未检测到sim卡", null);
        } else {
            answer(true, "600024", "终端支持认证", null);
        }
    }

    public void getLoginToken(Context context, int timeoutMillis) {
        final String number = simNumber;
        if (number == null) {
            answer(false, "600007", "未检测到sim卡", null);
            return;
        }
        pageShown = true;
        answer(true, "600001", "唤起授权页成功", null);
        main.post(() -> {
            if (pageShown) {
                answer(true, "600000", "获取token成功", TOKEN_PREFIX + number);
            }
        });
    }

    public void quitLoginPage() {
        pageShown = false;
    }

    /** The page's spinner after the login tap; the stand-in shows no page. */
    public void hideLoginLoading() {
        System.out.println("[number-auth stand-in] login page loading hidden");
    }

    private void answer(final boolean success, String code, String msg, String token) {
        JSONObject ret = new JSONObject(true);
        ret.put("code", code);
        ret.put("msg", msg);
        if (token != null) {
            ret.put("token", token);
        }
        final String json = ret.toJSONString();
        final TokenResultListener current = listener;
        main.post(() -> {
            if (current == null) {
                return;
            }
            if (success) {
                current.onTokenSuccess(json);
            } else {
                current.onTokenFailed(json);
            }
        });
    }
}
