/*
 * Drives WebviewActivity under Robolectric. setUp opens it through go from a plain host activity,
 * and each test then hands its web chrome client a file chooser request. The test may click a
 * dialog item, idles the main looper, then answers whatever activity the page started. Every
 * chooser callback appends its value to answers, so each test checks both the intent the page
 * started and the Uri array, or null, the page handed back. Permissions are granted or left out on
 * the shadow application beforehand, which decides whether a permission request or an intent comes
 * next.
 */
package com.beltador.gamelib.ui.webview;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import com.beltador.gamelib.permission.ComplianceRouteTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * The Uri the fake picker returns; the album and file answers are compared against it.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/1");
    /**
     * Each onShowFileChooser callback appends here in call order, so answers.get(n) is the n-th
     * chooser's result and a null element means the page was answered with no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private Application app;
    private WebviewActivity page;

    @Before
    public void setUp() {
        // initSdk returns the application whose permissions the tests later grant through its
        // shadow.
        app = ComplianceRouteTest.initSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // go only starts an intent from host; that intent is read back from the host's shadow so
        // the real activity is built with the same extras go put there.
        WebviewActivity.go(host, "https://example.com/help");
        page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** The page's input with this accept value is clicked; returns what the page then starts. */
    private ShadowActivity.IntentForResult fileInput(String accept, int dialogItem) {
        // Single-file mode with no capture; only the accept type and createIntent differ between
        // calls.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
        // answers::add serves as the ValueCallback, so every answer the page gives is recorded.
        shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, answers::add, params);
        // A negative dialogItem clicks nothing, for accept values that open no dialog, such as
        // application/pdf; 0 is used for the camera item and 1 for the album item.
        if (dialogItem >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(dialogItem);
        // Runs posted work, such as permission checks and startActivityForResult, before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivityForResult();
    }

    private void pick(ShadowActivity.IntentForResult started, Intent result) {
        // The result is matched to the started intent, so the page's onActivityResult sees the
        // request code it used itself.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void goOpensThePage() {
        assertEquals("https://example.com/help", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void albumAndFileAnswerTheChosenUri() {
        // Both permissions are granted, so neither the album nor the file path stops for a
        // permission request.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult album = fileInput("image/*", 1);
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        pick(album, new Intent().setData(PICKED));

        ShadowActivity.IntentForResult file = fileInput("application/pdf", -1);
        assertEquals("application/pdf", file.intent.getType());
        pick(file, new Intent().setData(PICKED));

        // Index 0 holds the album answer and index 1 the file answer, in the order the choosers
        // were opened.
        assertArrayEquals(new Uri[]{PICKED}, answers.get(0));
        assertArrayEquals(new Uri[]{PICKED}, answers.get(1));
    }

    @Test
    public void cameraAnswersThePhotoItWrote() {
        shadowOf(app).grantPermissions(CAMERA, READ_MEDIA_IMAGES);
        // Item 0 with CAMERA granted starts the capture intent directly.
        ShadowActivity.IntentForResult camera = fileInput("image/*", 0);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT is a content Uri under this FileProvider authority; the camera app writes
        // the photo there.
        assertEquals("com.beltador.gamelib.pcsdk.takephoto", output.getAuthority());
        // The result Intent is empty, so the answer must come from the output Uri the page made,
        // not from the result data.
        pick(camera, new Intent());

        assertArrayEquals(new Uri[]{output}, answers.get(0));
    }

    @Test
    public void cancelledOrDeniedAnswersNull() {
        // An empty accept value shows the chooser dialog; cancelling it must still answer the
        // callback, with null.
        fileInput("", -1);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        fileInput("image/*", 0);
        // The camera item asks for CAMERA alone; denying it answers null and shows a toast.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        ComplianceRouteTest.answer(page, request.requestCode, request.requestedPermissions, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
        // The toast shown when the camera permission is refused.
        assertEquals("未获得相机权限，无法拍照", ShadowToast.getTextOfLatestToast());

        // no app can pick the file: the page is answered all the same
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With checkActivities(true), starting an intent that no activity resolves throws, so this
        // covers the page catching that and still answering null.
        shadowOf(app).checkActivities(true);
        fileInput("application/pdf", -1);
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
