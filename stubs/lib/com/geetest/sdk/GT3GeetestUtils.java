package com.geetest.sdk;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Geetest GT3 captcha SDK (com.geetest.sdk): not the real SDK; it shows no real
 * captcha and calls no captcha service. It keeps the SDK's custom flow:
 * <ol>
 * <li>{@link #startCustomFlow()} calls the listener's onButtonClick, where the app sets the API1
 * JSON (its server's captcha-init answer) and calls {@link #getGeetest()};</li>
 * <li>getGeetest shows a plain dialog for the API1 challenge (no challenge: onFailed). Its
 * positive button plays a solved captcha: onDialogResult gets geetest_challenge, geetest_validate
 * (hex MD5 of "geetest" + challenge, which the server stand-in checks) and geetest_seccode
 * (validate + "|stand-in", the stand-in's own suffix). Its negative button, or cancelling it,
 * plays the player closing it: onClosed with the count of closes;</li>
 * <li>after the app's verify, {@link #showSuccessDialog()} ends in onSuccess and
 * {@link #showFailedDialog()} in onFailed.</li>
 * </ol>
 * A test plays the player through the dialog's buttons.
 */
public class GT3GeetestUtils {
    private final Context context;
    private GT3ConfigBean bean;
    private AlertDialog dialog;
    private int closes;

    public GT3GeetestUtils(Context context) {
        this.context = context;
    }

    public void init(GT3ConfigBean bean) {
        this.bean = bean;
    }

    public void startCustomFlow() {
        bean.listener.onButtonClick();
    }

    public void getGeetest() {
        JSONObject api1 = bean.api1Json;
        String challenge = api1 == null ? "" : api1.optString("challenge");
        if (api1 == null || api1.optInt("success") != 1 || challenge.isEmpty()) {
            bean.listener.onFailed(new GT3ErrorBean("21", "no captcha challenge in api1 json: " + api1));
            return;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle("Captcha (stand-in)")
                .setMessage("Not the real Geetest check. Challenge " + challenge)
                .setPositiveButton("Done", (d, which) -> solved(challenge))
                .setNegativeButton("Close", (d, which) -> d.cancel())
                .setOnCancelListener(d -> bean.listener.onClosed(++closes))
                .create();
        dialog.setCanceledOnTouchOutside(bean.canceledOnTouchOutside);
        dialog.show();
        // onDialogReady gets a fixed "0" here, where the real SDK passes the time the captcha took
        // to load.
        bean.listener.onDialogReady("0");
    }

    private void solved(String challenge) {
        String validate = md5("geetest" + challenge);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("geetest_challenge", challenge);
        result.put("geetest_validate", validate);
        result.put("geetest_seccode", validate + "|stand-in");
        bean.listener.onDialogResult(new JSONObject(result).toString());
    }

    public void showSuccessDialog() {
        destory();
        bean.listener.onSuccess("");
    }

    public void showFailedDialog() {
        destory();
        bean.listener.onFailed(new GT3ErrorBean("22", "captcha verification failed"));
    }

    /**
     * The SDK's spelling. Dismisses the dialog.
     */
    public void destory() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
