/*
 * Routes the game's login and logout URLs to one channel-supplied LoginCompat, which is held in a
 * static field shared by both routes.
 */
package com.beltador.compat.login;

import com.beltador.gamelib.PCRouter;

/**
 * The login of a channel: {@link #listenLoginRouters()} sends the game's login and logout
 * requests to the compat set with {@link #setCompat(LoginCompat)}, which answers them itself.
 */
public abstract class LoginCompat {

    public static final String LOGIN_URL = "papersdk://api/account/youth/login";
    public static final String LOGOUT_URL = "papersdk://api/account/logout";

    private static volatile LoginCompat compat;

    public static void setCompat(LoginCompat loginCompat) {
        compat = loginCompat;
    }

    public static void listenLoginRouters() {
        // The compat is read when each request arrives, not when the routes are registered, so
        // setCompat may run before or after this call. If no compat is set, the
        // NullPointerException becomes a -1 error answer in PCRouter.
        PCRouter.register(LOGIN_URL, (req, answer) -> compat.login());
        PCRouter.register(LOGOUT_URL, (req, answer) -> compat.logout());
    }

    public abstract void login();

    public abstract void logout();
}
