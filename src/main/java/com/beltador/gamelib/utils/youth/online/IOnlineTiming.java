/*
 * The lifecycle, account and game-entry events an online-time tracker is told about, plus explicit
 * start and stop of timing.
 */
package com.beltador.gamelib.utils.youth.online;

/**
 * The online-time reporting of the anti-addiction rules: play is timed between entering and leaving
 * the game, while logged in and in the foreground.
 */
public interface IOnlineTiming {

    void onBackground();

    void onEnterGame();

    void onExitGame();

    void onForeground();

    void onLogin();

    void onLogout();

    void onStartTiming();

    void onStopTiming();
}
