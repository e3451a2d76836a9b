/*
 * Holds a screen orientation and passes it, with the auth helper, to a new AuthDialogConfig. The
 * only instance, CHANNEL_PORTRAIT, uses the sensor-portrait orientation.
 */
package com.beltador.pcsdktp.onekey;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * Makes the one-key login page's config for one screen orientation.
 */
public class AuthConfigCreator {

    public static final AuthConfigCreator CHANNEL_PORTRAIT =
            new AuthConfigCreator(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

    private final int orientation;

    private AuthConfigCreator(int orientation) {
        this.orientation = orientation;
    }

    /** Null when there is no activity to show the page on. */
    public AuthDialogConfig create(Activity activity, PhoneNumberAuthHelper helper) {
        // A null helper also gives null, so callers must check the result before calling
        // configAuthPage.
        return activity == null || helper == null ? null : new AuthDialogConfig(helper, orientation);
    }
}
