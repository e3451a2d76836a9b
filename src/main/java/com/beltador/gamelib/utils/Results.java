/*
 * Builds and reads the ret and msg pair of result beans. All success helpers go through
 * error(result, code, msg) with code 0, and the throwable form picks its code by walking the cause
 * chain.
 */
package com.beltador.gamelib.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.gamelib.model.bean.result.BaseResult;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Static helpers over the result beans (BaseResult and its subclasses, server results included).
 * ret 0 is success; a failed transport is -12 (no network) or -13 (timeout).
 */
public class Results {
    private static final int NO_NETWORK = -12;
    private static final int TIMEOUT = -13;
    private static final int FAILED = -1;

    /**
     * false for null.
     */
    public static boolean isSuccess(BaseResult result) {
        return result != null && result.isSuccess();
    }

    public static boolean isError(BaseResult result) {
        // Null counts as an error.
        return !isSuccess(result);
    }

    public static boolean hasSameCode(BaseResult result, int code) {
        // A null result never has a code.
        return result != null && result.getRet() == code;
    }

    public static String toJson(BaseResult result) {
        return JSON.toJSONString(result);
    }

    /**
     * Only ret and msg: {"ret":..,"msg":..}.
     */
    public static String basicJson(BaseResult result) {
        if (result == null) {
            // The literal text "null", as JSON writes a null value.
            return "null";
        }
        // An ordered object, so ret always comes before msg in the text.
        JSONObject json = new JSONObject(true);
        json.put("ret", result.getRet());
        json.put("msg", result.getMsg());
        return json.toJSONString();
    }

    public static BaseResult success() {
        return success(new BaseResult());
    }

    public static <T extends BaseResult> T success(T result) {
        return success(result, "");
    }

    public static <T extends BaseResult> T success(T result, String msg) {
        // Success is just ret 0 with the given message, set through the same path as an error.
        return error(result, 0, msg);
    }

    /**
     * Sets ret and msg on result and returns it.
     */
    public static <T extends BaseResult> T error(T result, int code, String msg) {
        result.setRet(code);
        result.setMsg(msg);
        return result;
    }

    /**
     * Turns a throwable into result: no network (unknown host, refused or unreachable socket)
     * gives -12, a timeout gives -13, anything else -1; msg is the throwable's message. Causes are
     * looked through, so a wrapped IOException (e.g. from blockingFirst) maps the same way.
     */
    public static <T extends BaseResult> T error(T result, Throwable t) {
        int code = FAILED;
        // Stops at the first cause that matches, or when a throwable names itself as its cause.
        // Example: a RuntimeException wrapping a ConnectException gives -12, because
        // ConnectException is a SocketException.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof UnknownHostException || c instanceof SocketException) {
                code = NO_NETWORK;
                break;
            }
            // A SocketTimeoutException is an InterruptedIOException, so a read timeout gives -13.
            if (c instanceof InterruptedIOException) {
                code = TIMEOUT;
                break;
            }
        }
        // Keeps the top throwable's message, or its class name when it has none. A null throwable
        // gives code -1 and a null msg.
        String msg = t == null ? null : t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        return error(result, code, msg);
    }

    public static BaseResult defaultError(int code, String msg) {
        return error(new BaseResult(), code, msg);
    }

    /**
     * Copies ret and msg of source into target and returns target.
     */
    public static <T extends BaseResult> T assign(T target, BaseResult source) {
        // source must not be null.
        return error(target, source.getRet(), source.getMsg());
    }
}
