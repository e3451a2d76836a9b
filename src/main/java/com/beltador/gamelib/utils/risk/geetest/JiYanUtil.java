/*
 * Keeps the Geetest SDK optional: hasGeetestEnv checks at run time whether its main class loads,
 * and the two setParameters overloads copy nid, account or email, and phone from request
 * parameters or a JSON string into a builder. When the SDK is absent, they return the builder
 * unchanged.
 */
package com.beltador.gamelib.utils.risk.geetest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zy.wqmt.RequestParamUtils;

import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * 零依赖三方包，兼容取消了三方包的版SDK
 * */
public class JiYanUtil {

    /**
     * Class.forName checks without linking the SDK; a missing class is printed to stdout and gives
     * false, and each call repeats the lookup.
     */
    public static boolean hasGeetestEnv() {
        boolean hasGeetest = false;
        try {
            Class.forName("com.geetest.sdk.GT3GeetestUtils");
            hasGeetest = true;
        } catch (ClassNotFoundException exc) {
            System.out.println(exc);
        }
        return hasGeetest;
    }


    public static JiYanObservable.Builder setParameters(JiYanObservable.Builder builder, Request request) {
        if (!hasGeetestEnv()) {
            return builder;
        }
        // Only the first value of each parameter is used. Keys match ignoring case, and both
        // account and email set the account, so whichever comes later in iteration wins.
        Map<String, List<String>> params = RequestParamUtils.parseParams(request);
        for (String key : params.keySet()) {
            List<String> res = params.get(key);
            if(res == null||res.isEmpty()) continue;
            String data = res.get(0);
            if (data == null) continue;
            switch (key.toLowerCase()) {
                case "nid":
                    builder.setNid(data);
                    break;
                case "account":
                case "email":
                    builder.setAccount(data);
                    break;
                case "phone":
                    builder.setPhone(data);
                    break;
            }
        }
        return builder;

    }





    public static JiYanObservable.Builder setParameters(JiYanObservable.Builder builder, String param) {
        if(!hasGeetestEnv()) {
            return builder;
        }
        // Values of any JSON type are turned into strings, e.g. a numeric nid 42 becomes "42";
        // null values are skipped.
        JSONObject params = JSON.parseObject(param);

            for (String key : params.keySet()) {
                Object data = params.get(key);

                if (data == null) continue;
                switch (key.toLowerCase()) {
                    case "nid":
                        builder.setNid(data.toString());
                        break;
                    case "account":
                    case "email":
                        builder.setAccount(data.toString());
                        break;
                    case "phone":
                        builder.setPhone(data.toString());
                        break;
                }
            }
            return builder;
    }
}
