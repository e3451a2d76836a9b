/*
 * Holds the look of the login dialogs as strings: colours, image file paths and one URL. Each
 * field is public with a plain getter and no setter, so JSON binding fills the public fields
 * directly. Unset fields stay null.
 */
package com.beltador.pcsdktp.compat;

import java.lang.reflect.Type;

/**
 * The look of the login dialogs, read from the game's UiConfigEntity by JSON (same property
 * names). Colours are Color.parseColor strings, icons and backgrounds local file paths; empty
 * means the built-in look.
 */
public class UiConfig {

    /**
     * The class itself, for JSON parsers whose parse methods take a java.lang.reflect.Type.
     */
    public static final Type TYPE = UiConfig.class;

    public String dialogBackground;
    public String largeLogoIcon;
    public String backIcon;
    public String exitIcon;
    public String loginButtonColor;
    public String protocolCommonColor;
    public String protocolColor;
    public String agreeIcon;
    public String disagreeIcon;
    /**
     * The only field that is neither a colour nor an image; its icon is configured separately in
     * customerServiceIcon.
     */
    public String customerServiceUrl;
    public String customerServiceIcon;
    public String buttonColor;
    public String buttonBackground;
    public String unclickableButtonBackground;
    public String verifyCodeBackground;
    public String refreshIcon;

    /**
     * The getters only return the fields; they neither check nor default the values.
     */
    public String getDialogBackground() {
        return dialogBackground;
    }

    public String getLargeLogoIcon() {
        return largeLogoIcon;
    }

    public String getBackIcon() {
        return backIcon;
    }

    public String getExitIcon() {
        return exitIcon;
    }

    public String getLoginButtonColor() {
        return loginButtonColor;
    }

    public String getProtocolCommonColor() {
        return protocolCommonColor;
    }

    public String getProtocolColor() {
        return protocolColor;
    }

    public String getAgreeIcon() {
        return agreeIcon;
    }

    public String getDisagreeIcon() {
        return disagreeIcon;
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public String getCustomerServiceIcon() {
        return customerServiceIcon;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public String getButtonBackground() {
        return buttonBackground;
    }

    public String getUnclickableButtonBackground() {
        return unclickableButtonBackground;
    }

    public String getVerifyCodeBackground() {
        return verifyCodeBackground;
    }

    public String getRefreshIcon() {
        return refreshIcon;
    }
}
