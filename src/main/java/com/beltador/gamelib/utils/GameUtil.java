/*
 * Keeps the game session state in a process-wide singleton. setGameData stores the latest GameData
 * and, by its data type, drives OnlineTiming and sets or clears bits in the shared atomic flag.
 * isLogout combines that flag with the user's auth, a pending-logout marker and app foreground
 * state to decide whether the player counts as logged in.
 */
package com.beltador.gamelib.utils;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.model.bean.GameData;
import com.beltador.gamelib.utils.youth.online.OnlineTiming;

import java.util.concurrent.atomic.AtomicInteger;

public class GameUtil {
    public static final int FLAG_SELECT_SERVER = 1;
    public static final int FLAG_CREATE_ROLE = 1 << 2;
    public static final int FLAG_ENTER_GAME = 1 << 3;
    public static final int FLAG_LEVEL_UP = 1 << 4;
    public static final int FLAG_ENTER_COPY = 1 << 6;
    public static final int FLAG_VIP_LEVELUP = 1 << 8;
    /**
     * Bitset of the FLAG_ constants, updated atomically; this class changes only the ENTER_GAME
     * and ENTER_COPY bits.
     */
    public static final AtomicInteger flag = new AtomicInteger();
    public static final int USER_LOGIN = 0, USER_LOGOUT = 1;
    public volatile GameData gameData;
    public volatile boolean onThePointOfLogout;

    /**
     * Holder class initialization creates the instance lazily and thread-safely on the first
     * getInstance call.
     */
    public static class Holder {
        public final static GameUtil INSTANCE = new GameUtil();
    }

    private GameUtil() {
    }

    public static GameUtil getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean hasGameData() {
        return getInstance().gameData != null;
    }

    /**
     * @return 0---login, 1---logout
     */
    public static int isLogout() {
        // Checks run in order and any failed one yields USER_LOGOUT. Example: auth present, not
        // logging out, game entered, but app in background gives 1.
        if (PCUser.getInstance().getAuth() == null) {
            return USER_LOGOUT;
        }
        if (isOnThePointOfLogout()) {
            return USER_LOGOUT;
        }
        if ((flag.get() & FLAG_ENTER_GAME) == 0) {
            return USER_LOGOUT;
        }
        if (!AppUtil.isForeground(PCSDK.getInstance().getApplication())) {
            return USER_LOGOUT;
        }
        return USER_LOGIN;
    }

    public static boolean isOnThePointOfLogout() {
        return Holder.INSTANCE.onThePointOfLogout;
    }

    public static void setOnThePointOfLogout(boolean onThePointOfLogout) {
        Holder.INSTANCE.onThePointOfLogout = onThePointOfLogout;
    }

    public GameData getGameData() {
        return gameData;
    }

    public String getRoleId() {
        return gameData == null ? null : gameData.getRoleId();
    }

    public String getZoneId() {
        return gameData == null ? null : gameData.getZoneId();
    }

    /**
     * A null value is stored without side effects. Types 3 and 5 set and clear ENTER_GAME and
     * notify OnlineTiming; 102 and 101 start and stop timing; 6 and 7 set and clear ENTER_COPY;
     * other types are only stored.
     */
    public void setGameData(GameData gameData) {
        this.gameData = gameData;
        if (null == this.gameData) {
            return;
        }
        switch (gameData.getDataType()) {
            case 3:
                OnlineTiming.onEnterGame();
                flag.getAndUpdate(l -> l | FLAG_ENTER_GAME);
                break;
            case 5:
                OnlineTiming.onExitGame();
                flag.getAndUpdate(l -> l & ~FLAG_ENTER_GAME);
                break;
            case 102:
                OnlineTiming.onStartTiming();
                break;
            case 101:
                OnlineTiming.onStopTiming();
                break;
            case 6:
                flag.getAndAccumulate(FLAG_ENTER_COPY, (l, r) -> l | r);
                break;
            case 7:
                flag.getAndUpdate(l -> l & ~(FLAG_ENTER_COPY));
                break;
        }
    }

}
