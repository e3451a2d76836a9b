/*
 * Checks that PermissionUtils.getPermissionState follows the app-op of a permission. With no mode
 * set, GET_ACCOUNTS reads as true; setting its op to MODE_IGNORED for this uid and package makes
 * it false.
 */
package com.beltador.gamelib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void appOpsStateFollowsTheOpOfThePermission() {
        Application app = RuntimeEnvironment.getApplication();
        String accounts = "android.permission.GET_ACCOUNTS";
        assertTrue(PermissionUtils.getPermissionState(app, accounts));
        // The op, uid and package must be the ones the utility queries, or the state would not
        // change.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_ACCOUNTS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(PermissionUtils.getPermissionState(app, accounts));
    }
}
