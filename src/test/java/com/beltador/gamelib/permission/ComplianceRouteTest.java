/*
 * Drives the compliance permission flow on a GameActivity. CompliancePermissionObservable asks for
 * CAMERA and shows a rationale popup. The tests then answer as the system would, granted, denied
 * or cancelled, and check the Compliance answer and the popup. initSdk and answer are public
 * statics that GameStartTest also uses.
 */
package com.beltador.gamelib.permission;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltador.gamelib.PCPrefer;
import com.beltador.gamelib.PCRouter;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.R;
import com.beltador.gamelib.model.bean.request.Compliance;
import com.beltador.gamelib.rx.CompliancePermissionObservable;
import com.beltador.gamelib.sdk.GameActivity;
import com.beltador.gamelib.utils.PcActivityManager;
import com.beltador.gamelib.utils.PermissionUtils;
import com.beltador.gamelib.utils.rationale.Rationale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComplianceRouteTest {

    /**
     * Compliance answers in arrival order.
     */
    private final List<Compliance> answers = new ArrayList<>();
    private GameActivity activity;

    /** The SDK state these tests stand on, fresh for each test's application. */
    public static Application initSdk() {
        // Each Robolectric test gets a new application, so the statics that keep the old
        // application's state are cleared before PcActivityManager.init(app).
        Application app = RuntimeEnvironment.getApplication();
        PCSDK.getInstance().setApplication(app);
        PCPrefer.initialize(app);
        PermissionUtils.permissionSp = null;
        PcActivityManager.callbacks = null;
        PcActivityManager.init(app);
        Rationale.popupWindowRef = null;
        PCRouter.register(ComplianceHandler.URL, new ComplianceHandler());
        return app;
    }

    /** The system's answer to a permission request, through the activity's result dispatch. */
    public static void answer(Activity activity, int requestCode, String[] permissions, int... grantResults) {
        // Built like the framework's own permission result: the names and results extras, plus a
        // who string starting with @android:requestPermissions:, which dispatchActivityResult
        // passes on to onRequestPermissionsResult. No grantResults together with no permissions is
        // a cancelled request.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "test"));
    }

    @Before
    public void setUp() {
        initSdk();
        // setup() brings the activity to resumed; the permission request is expected on this
        // activity.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private ShadowActivity.PermissionsRequest askCamera() {
        CompliancePermissionObservable.create(CAMERA).subscribe(answers::add);
        // Runs the main looper and moves its clock 600 ms, so work posted before the request, even
        // delayed work, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Null when no permission was asked for, as when it is already granted.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void grantedWithTheRationaleShownWhileAsking() {
        ShadowActivity.PermissionsRequest request = askCamera();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        // No answer comes until the system replies.
        assertTrue(answers.isEmpty());
        PopupWindow popup = Rationale.popupWindowRef.get();
        assertTrue(popup.isShowing());
        TextView text = popup.getContentView().findViewById(R.id.pcsdk_permission_rationale);
        // The rationale names the camera, 相机.
        assertTrue(text.getText().toString().contains("相机"));

        // Granted in the application first, so a check of the real permission state agrees with
        // the result code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answer(activity, request.requestCode, request.requestedPermissions, PERMISSION_GRANTED);

        assertTrue(answers.get(0).isSuccess());
        assertTrue(answers.get(0).isGranted());
        // The answer also dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void deniedAndCancelledAnswerNotGranted() {
        ShadowActivity.PermissionsRequest request = askCamera();
        answer(activity, request.requestCode, request.requestedPermissions, PERMISSION_DENIED);
        // A second request, answered with no permissions and no results, as a cancelled dialog is.
        request = askCamera();
        answer(activity, request.requestCode, new String[0]);

        assertEquals(2, answers.size());
        assertFalse(answers.get(0).isGranted());
        assertFalse(answers.get(1).isGranted());
        // popupWindowRef still holds the last popup, now dismissed.
        assertFalse(Rationale.popupWindowRef.get().isShowing());
    }

    @Test
    public void grantedPermissionIsAnsweredWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Already granted: no request reaches the activity, and the answer comes at once.
        assertNull(askCamera());
        assertTrue(answers.get(0).isGranted());
    }
}
