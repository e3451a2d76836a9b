/*
 * loginban is an int, so an answer without it reads 0 and does not stop play.
 */
package com.beltador.gamelib.model.bean.result;

import com.beltador.gamelib.model.bean.BaseSvrResult;

/**
 * The anti-addiction answer (login check and online-time report). loginban 1 tells the game
 * that the player may not play on.
 */
public class YouthResult extends BaseSvrResult {
    public int loginban;

    public void setLoginban(int loginban) {
        this.loginban = loginban;
    }
}
