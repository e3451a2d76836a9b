/*
 * Builds the form parameters for UserApi calls from PCUser's login state.
 */
package com.beltador.gamelib.model.helper;

import com.beltador.gamelib.Plugin.PCUser;
import com.beltador.gamelib.utils.UrlSignUtils;

import java.util.Map;

/**
 * Request parameters of the account calls.
 */
public class UserHelper {

    /** The signed real-name submission of the logged-in account: nid, token, realname, realid. */
    public static Map<String, String> getAddRealInfoParams(String name, String idNo) {
        // The map starts from UrlSignUtils.signMap(); the four puts come after it, so they replace
        // any entry with the same key.
        Map<String, String> map = UrlSignUtils.signMap();
        map.put("nid", PCUser.getInstance().getNid());
        map.put("token", PCUser.getInstance().getToken());
        map.put("realname", name);
        map.put("realid", idNo);
        return map;
    }
}
