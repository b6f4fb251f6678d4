/*
 * Checks WebImageChooserHelper, the singleton that answers a web page's file input by starting a
 * chooser and passing the chosen Uris back through a callback. Each test binds it to a fresh
 * activity and unbinds it afterwards, and answers collects every array handed to the callback.
 * With camera permission the chooser offers a capture intent that writes to a prepared photo Uri
 * next to the gallery. Without it the helper first requests the permission, and a denial leaves
 * only the gallery.
 */
package com.velvonex.base.webview;

import static com.velvonex.base.widget.dialog.UiTestSupport.activity;
import static com.velvonex.base.widget.dialog.UiTestSupport.clearFileProviderCache;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebImageChooserHelperTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private ShadowActivity activity;
    /**
     * A singleton shared by all tests; binding in setUp and unbinding in tearDown keep each test
     * on its own activity.
     */
    private final WebImageChooserHelper helper = WebImageChooserHelper.getInstance();
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        clearFileProviderCache();
        Activity started = activity();
        activity = shadowOf(started);
        helper.bind(started);
    }

    @After
    public void tearDown() {
        helper.unBind();
    }

    /** The page's file input; answers the chooser started (or, without camera permission, the permission screen). */
    private IntentForResult choose() {
        // Each Uri array the helper answers with is appended to answers, so its size counts the
        // answers given.
        helper.onShowFileChooser(answers::add);
        return activity.getNextStartedActivityForResult();
    }

    /** The camera offered in the chooser: answers the photo file it writes to. */
    private static Uri camera(IntentForResult chooser) {
        // The camera intent is the first of the chooser's initial intents, and its EXTRA_OUTPUT is
        // the file the photo is written to.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private void result(IntentForResult chooser, int resultCode, Intent data) {
        helper.onActivityResult(chooser.requestCode, resultCode, data);
    }

    @Test
    public void cameraGrantedOffersCameraAndGallery() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        IntentForResult chooser = choose();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri photo = camera(chooser);
        assertNotNull(photo);
        // another request's result is ignored; a camera result without data answers the photo file, once
        helper.onActivityResult(chooser.requestCode + 1, Activity.RESULT_OK, null);
        assertEquals(0, answers.size());
        result(chooser, Activity.RESULT_OK, new Intent());
        // The earlier result already answered this request, so this second result adds nothing and
        // the count stays at one.
        result(chooser, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        Uri picked = Uri.parse("content://media/external/images/media/12");
        // A gallery pick answers with the Uri carried in the result's data.
        result(choose(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));
        // A cancel answers with an empty array rather than null, so the page's input is still
        // answered.
        result(choose(), Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(2).length);
    }

    @Test
    public void cameraPermissionAskedFirst() {
        // Camera permission is not granted here, so no chooser starts yet; the helper asks for
        // CAMERA first.
        choose();
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(CAMERA, request.requestedPermissions);
        // After a denial the chooser wraps only a GET_CONTENT gallery intent and offers no initial
        // intents.
        helper.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        IntentForResult chooser = activity.getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        choose();
        // The second request reuses the first request's code; once permission is granted, the
        // chooser gains the camera intent.
        helper.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        chooser = activity.getNextStartedActivityForResult();
        Uri photo = camera(chooser);
        result(chooser, Activity.RESULT_OK, null);
        // The denied round never answered, so the photo is the first entry in answers.
        assertArrayEquals(new Uri[]{photo}, answers.get(0));
    }
}
