/*
 * One entry of UiConfigEntity.protocolMap; either field is null when the game leaves it out.
 */
package com.beltador.gamelib.model.bean;

/**
 * One configured agreement: its display name and the page it opens.
 */
public class ProtocolInfo {
    public String name;
    public String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
