/*
 * PermissionProcessor also sends PERMISSION_DENIED when no request could be made at all.
 */
package com.beltador.gamelib.permission;

/**
 * Receives the outcome of one permission request: {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
 * (0) or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
 */
public interface IPermissionGrantCallback {
    void result(int grantResult);
}
