/*
 * Builds an AuthUIConfig from the stored orientation and the protocols BeltadorSDK returns, then
 * installs it on the helper through setAuthUIConfig.
 */
package com.beltador.pcsdktp.onekey;

import com.beltador.pcsdktp.BeltadorSDK;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import java.util.List;

/**
 * The one-key login page: its orientation and the SDK's first two protocols (name and link)
 * beside the carrier's own.
 */
public class AuthDialogConfig {

    private final PhoneNumberAuthHelper helper;
    private final int orientation;

    AuthDialogConfig(PhoneNumberAuthHelper helper, int orientation) {
        this.helper = helper;
        this.orientation = orientation;
    }

    public void configAuthPage() {
        List<Protocol> protocols = BeltadorSDK.getProtocols();
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder().setScreenOrientation(orientation);
        // Protocols after the second are ignored, and an empty list sets only the orientation;
        // e.g. three protocols fill slot one with index 0 and slot two with index 1.
        if (protocols.size() > 0) {
            builder.setAppPrivacyOne(protocols.get(0).getName(), protocols.get(0).getUrl());
        }
        if (protocols.size() > 1) {
            builder.setAppPrivacyTwo(protocols.get(1).getName(), protocols.get(1).getUrl());
        }
        helper.setAuthUIConfig(builder.create());
    }
}
