/*
 * Turns a PayData into a payment. buy either hands off to the SDK's pay dialog or resolves a
 * charge type and calls order. order posts the order through OrderConfigApi and, when it is
 * placed, packs the PayData, the order info and the charge type into a ChargeEntity for
 * BeltadorSDK.pay. Every failure goes to a Consumer supplied by the caller: buy forwards it to
 * Unity, and the dialog shows it as text. Charge-type settings are string resources read through
 * ResUtils.
 */
package com.beltador.pcsdktp.paperpay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltador.compat.PayHelper;
import com.beltador.eki_library.model.networkTool.RetrofitClient;
import com.beltador.eki_library.model.networkTool.SimpleRequestPoster;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.ChargeEntity;
import com.beltador.gamelib.model.bean.PayData;
import com.beltador.gamelib.model.bean.result.BaseResult;
import com.beltador.gamelib.utils.ResUtils;
import com.beltador.pcsdktp.BeltadorSDK;

import io.reactivex.functions.Consumer;

/**
 * The papersdk://api/pay/buy request, and the server's order that {@link BeltadorSDK#pay} pays.
 */
public final class PayOrder {

    private static final String URL = "papersdk://api/pay/buy";
    /**
     * The value of BeltadorSDK.getChargeType that buy treats as an unsupported pay method.
     */
    private static final String TYPE_ERROR = "type error";

    private PayOrder() {
    }

    /**
     * With useUI the SDK's pay dialog; else the charge type of the pay method or extDetail, an
     * order, then pay. A bad type answers {-1,"type error"}, a failed order the server's ret and msg.
     */
    public static void buy(PayData data) {
        if (data.isUseUI()) {
            BeltadorSDK.payUI(data);
            return;
        }
        String chargeType = BeltadorSDK.getChargeType(data);
        if (TYPE_ERROR.equals(chargeType)) {
            PCSDK.getInstance().sendCB2Unity(URL, new BaseResult(-1, chargeType));
            return;
        }
        // Only a failed order answers Unity here; a placed order goes on to BeltadorSDK.pay.
        order(data, chargeType, result -> PCSDK.getInstance().sendCB2Unity(URL, result));
    }

    /**
     * The charge type of the pay way picked in the pay dialog, mapped as getChargeType maps a pay
     * method (which also ends the UI mode that shows the results on the dialog); null if unknown.
     */
    static String chargeType(PayData data) {
        // A debug pay environment selects the sandbox settings or codes.
        boolean debug = PayHelper.isDebugPayEnv();
        switch (data.getPayMethod()) {
            case 2:
                return setting(debug ? "WXSandBoxChargeType" : "WXChargeType");
            case 3:
                // Pay method 3 maps to fixed codes rather than to a resource setting.
                return debug ? "5" : "6";
            case 5:
                // Methods 5 and 6 share the ALI settings and differ only in specified_channel: 5
                // removes it from the extra, and 6 replaces the whole extra with it.
                data.getExtra().remove("specified_channel");
                return setting(debug ? "ALISandBoxChargeType" : "ALIChargeType");
            case 6:
                data.setExtra(new JSONObject().fluentPut("specified_channel", "pcredit"));
                return setting(debug ? "ALISandBoxChargeType" : "ALIChargeType");
            default:
                // Null, not TYPE_ERROR, marks an unknown method here; PayChooseDialog checks for
                // null.
                return null;
        }
    }

    /**
     * Orders data's payment for the logged-in account, then pays it; a failed order goes to onFail.
     */
    static void order(final PayData data, final String chargeType, final Consumer<BaseResult> onFail) {
        PCUser user = PCUser.getInstance();
        // The order carries the account's nid and token, the charge type, and the whole PayData
        // serialized by fastjson.
        SimpleRequestPoster.commit(RetrofitClient.create(OrderConfigApi.class)
                        .order(user.getNid(), user.getToken(), chargeType, JSON.toJSONString(data)),
                result -> {
                    // A success without orderinfo cannot be paid, so it fails as -1 "order error".
                    // A server failure passes its own ret and msg through.
                    if (!result.isSuccess() || result.orderinfo == null) {
                        onFail.accept(result.isSuccess() ? new BaseResult(-1, "order error")
                                : new BaseResult(result.getRet(), result.getMsg()));
                        return;
                    }
                    ChargeEntity charge = new ChargeEntity();
                    charge.paydata = data;
                    charge.orderInfo = result.orderinfo;
                    charge.chargeType = chargeType;
                    // Payment continues in BeltadorSDK.pay; nothing further is reported from this
                    // method.
                    BeltadorSDK.pay(charge);
                }, t -> onFail.accept(new BaseResult(-1, t.getMessage())));
    }

    private static String setting(String key) {
        // Reads a string config value from the application's resources by the key chosen in
        // chargeType.
        return ResUtils.getStringConfig(PCSDK.getInstance().getApplication(), key);
    }
}
