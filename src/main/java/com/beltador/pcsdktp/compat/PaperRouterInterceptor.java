/*
 * Claims the router URLs this SDK serves itself. The buy URL starts a PayOrder purchase, and URLs
 * under the account prefix are dispatched by their suffix to BeltadorSDK calls. True means the
 * request was taken here; false leaves it unhandled. The answer callback is never used.
 */
package com.beltador.pcsdktp.compat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.compat.router.RouterCompat;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.gamelib.router.interceptor.RouterCallback;
import com.beltador.pcsdktp.BeltadorSDK;
import com.beltador.pcsdktp.onekey.AuthConfigCreator;
import com.beltador.pcsdktp.paperpay.PayOrder;

/**
 * Takes the account requests and pay/buy, which BeltadorSDK answers itself (through
 * PCSDK.sendCB2Unity, on the request's URL).
 */
public class PaperRouterInterceptor implements RouterCompat.Interceptor {

    private static final String PREFIX = "papersdk://api/account/";

    @Override
    public boolean intercept(String url, String req, RouterCallback answer) {
        // The buy check comes before the null check; calling equals on the literal cannot throw on
        // a null url.
        if ("papersdk://api/pay/buy".equals(url)) {
            PayOrder.buy(JSON.parseObject(req, PayData.class));
            return true;
        }
        if (url == null || !url.startsWith(PREFIX)) {
            return false;
        }
        // A null or blank body becomes an empty object, so the lookups below yield null, false or
        // 0 instead of throwing.
        JSONObject json = req == null || req.trim().isEmpty() ? new JSONObject() : JSON.parseObject(req);
        switch (url.substring(PREFIX.length())) {
            case "bind/guest/ui":
                BeltadorSDK.bindUi(json.getString("source"));
                return true;
            case "bind/realname/ui":
                BeltadorSDK.realNameUi(json.getString("content"));
                return true;
            case "useragreement":
                BeltadorSDK.onUserAgreementAgreed(json.getBooleanValue("agree"));
                return true;
            case "migratedata":
                BeltadorSDK.migrateData(json.getString("account"), json.getString("pwd"), json.getIntValue("type"));
                return true;
            case "youth/phone/automatic/check":
                // The check and login routes differ only in the first argument, 0 or 1, and both
                // use the portrait channel.
                BeltadorSDK.routerPhoneAuth(0, AuthConfigCreator.CHANNEL_PORTRAIT);
                return true;
            case "youth/phone/automatic/login":
                BeltadorSDK.routerPhoneAuth(1, AuthConfigCreator.CHANNEL_PORTRAIT);
                return true;
            default:
                return false;
        }
    }
}
