package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the Aliyun number-auth SDK (com.mobile.auth.gatewayauth): not the real SDK, only
 * the members the SDK calls, plus {@link #setSimNumber} for tests and the start example. The
 * device has no SIM unless a number was given: then every check fails with {@link #CODE_NO_SIM}.
 * With a number and an auth key, checkEnvAvailable answers 600024, and getLoginToken "shows" the
 * login page (600001) and, as if the player tapped login at once, answers 600000 with a token for
 * that number that the server stand-in accepts ({@link #TOKEN_PREFIX} + number). Answers come on
 * the main thread. The codes that the SDK reads are the real SDK's; the failure codes and every
 * message are the stand-in's own.
 */
public class PhoneNumberAuthHelper {

    public static final String TOKEN_PREFIX = "numberauth:";
    /** The stand-in's own failure codes: no SIM, and no auth key. */
    public static final String CODE_NO_SIM = "1", CODE_NO_KEY = "2";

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
        // Only the key and the SIM number are checked here; the real helper also checks the
        // network and carrier.
        if (TextUtils.isEmpty(authKey)) {
            answer(false, CODE_NO_KEY, "stand-in: no auth key", null);
        } else if (simNumber == null) {
            answer(false, CODE_NO_SIM, "stand-in: no SIM", null);
        } else {
            answer(true, "600024", "stand-in: ready", null);
        }
    }

    /**
     * timeoutMillis is ignored here, while the real helper stops waiting for the token after it.
     */
    public void getLoginToken(Context context, int timeoutMillis) {
        final String number = simNumber;
        if (number == null) {
            answer(false, CODE_NO_SIM, "stand-in: no SIM", null);
            return;
        }
        pageShown = true;
        answer(true, "600001", "stand-in: login page shown", null);
        main.post(() -> {
            if (pageShown) {
                answer(true, "600000", "stand-in: token", TOKEN_PREFIX + number);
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
