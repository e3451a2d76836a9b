/*
 * Every field is optional and stays null when the game leaves it out. Because the conversion goes
 * by JSON key, renaming a field here silently drops its value in the round trip instead of
 * failing.
 */
package com.beltador.gamelib.model.bean;

import java.util.List;

/**
 * The game's login-UI configuration. BeltadorSDK turns it into pcsdktp's UiConfig by a JSON round
 * trip, so the public fields carry the same names: colours are Color.parseColor strings, icons
 * and backgrounds are local file paths.
 */
public class UiConfigEntity {
    public String dialogBackground;
    public String largeLogoIcon;
    public String backIcon;
    public String exitIcon;
    public String loginButtonColor;
    public String protocolCommonColor;
    public String protocolColor;
    public String agreeIcon;
    public String disagreeIcon;
    public String customerServiceUrl;
    public String customerServiceIcon;
    public String buttonColor;
    public String buttonBackground;
    public String unclickableButtonBackground;
    public String refreshIcon;
    /**
     * URLs that replace those of the first three default agreements (SDK 1.7.7 on).
     */
    public String[] protocols;
    /**
     * The whole agreement list, names and URLs (SDK 1.9.4 on).
     */
    public List<ProtocolInfo> protocolMap;

    /**
     * May be null; nothing here fills it from protocolMap.
     */
    public String[] getProtocols() {
        return protocols;
    }

    /**
     * May be null; it is read separately from protocols.
     */
    public List<ProtocolInfo> getProtocolMap() {
        return protocolMap;
    }
}
