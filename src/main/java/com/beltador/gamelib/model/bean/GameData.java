/*
 * dataType is a plain int, so a report without it reads 0, which is none of the listed events.
 */
package com.beltador.gamelib.model.bean;

/**
 * What the game reports about its role. dataType names the event (3 enter game, 5 exit game,
 * 6/7 enter/leave a copy, 101/102 stop/start timing; see GameUtil.setGameData).
 */
public class GameData {
    public String roleId;
    public String zoneId;
    public int dataType;

    public String getRoleId() {
        return roleId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public int getDataType() {
        return dataType;
    }
}
