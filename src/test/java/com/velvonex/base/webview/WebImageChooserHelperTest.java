package com.velvonex.base.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.velvonex.base.utils.AppManager;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebImageChooserHelperTest {
    private Activity activity;
    private ShadowActivity shadowActivity;
    private final WebImageChooserHelper helper = WebImageChooserHelper.getInstance();
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's data dirs in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        AppManager.getInstance().setContext(activity);
        helper.bind(activity);
    }

    @After
    public void tearDown() {
        helper.unBind();
    }

    /**
     * The page's file input: returns the chooser the helper started.
     */
    private ShadowActivity.IntentForResult choose() {
        helper.onShowFileChooser(answers::add);
        return shadowActivity.getNextStartedActivityForResult();
    }

    @Test
    public void cameraGrantedOffersCameraAndGallery() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult chooser = choose();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photoUri);

        // a result for another request is ignored; a camera result without data answers the photo file
        helper.onActivityResult(chooser.requestCode + 1, Activity.RESULT_OK, null);
        assertEquals(0, answers.size());
        helper.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{photoUri}, answers.get(0));
        // answered once only
        helper.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, answers.size());

        // a picked image
        chooser = choose();
        Uri picked = Uri.parse("content://media/external/images/media/12");
        helper.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));

        // cancelled
        chooser = choose();
        helper.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, answers.get(2).length);
    }

    /**
     * The page's file input without camera permission: the permission is asked for.
     */
    private int ask() {
        helper.onShowFileChooser(answers::add);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // the permission dialog Robolectric records as a started activity
        shadowActivity.getNextStartedActivityForResult();
        return request.requestCode;
    }

    @Test
    public void cameraPermissionAskedFirst() {
        // denied: the gallery alone
        helper.onRequestPermissionsResult(ask(), new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

        // granted: camera and gallery
        helper.onRequestPermissionsResult(ask(), new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        chooser = shadowActivity.getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        helper.onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, answers.get(0));
    }
}
