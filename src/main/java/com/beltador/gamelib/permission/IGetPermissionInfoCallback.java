/*
 * Filled by PermissionInfoUtils.getPermissionInfo, possibly after it has set the ask flag.
 */
package com.beltador.gamelib.permission;

import com.beltador.gamelib.model.bean.PermissionInfo;

/**
 * Receives the state of one permission, on the main thread.
 */
public interface IGetPermissionInfoCallback {
    void result(PermissionInfo permissionInfo);
}
