/*
 * Drives PhotoManager's gallery, crop, camera and upload calls against a Robolectric
 * HmlMainActivity, answering each started activity through its shadow so that results come back
 * through onActivityResult. Each test opens a flow and pops the started intent from the shadow's
 * queue. It then writes any image the flow expects on disk and feeds back a result code. The
 * outcome is read from the last message UnityPlayer recorded or from the latest toast.
 * PhotoManager.PATH and the recorded Unity messages are static and shared across tests, so setUp
 * resets both before building the activity. The upload test swaps PhotoManager.OSS_ENDPOINT for a
 * local OssServer and restores it afterwards.
 */
package com.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanmera.kp.GameSession;
import com.lanmera.kp.HmlMainActivity;
import com.unity3d.player.UnityPlayer;
import com.velvonex.base.widget.dialog.UiTestSupport;
import com.velvonex.stub.OssServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Unity's photo calls; the results come back through HmlMainActivity.onActivityResult as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoManagerTest {
    private HmlMainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        UiTestSupport.clearFileProviderCache();
        // Clearing the recorded messages means imagePathSent only ever sees messages sent during
        // the current test.
        UnityPlayer.clearMessages();
        // Resetting PATH keeps a directory chosen in an earlier test from carrying over; the
        // helpers below read PATH only after a flow has been opened.
        PhotoManager.PATH = "";
        activity = Robolectric.buildActivity(HmlMainActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Pops one entry from the started-activity queue, discarding anything the activity started
        // during setup, so later polls return only intents the tests trigger.
        shadow.getNextStartedActivity();
    }

    /**
     * Returns the argument of the most recent Unity message, which must be a
     * takePhoto.GetImagePath call; the prefix and closing parenthesis are cut off, so
     * "takePhoto.GetImagePath(/sdcard/a.png)" yields "/sdcard/a.png". With no messages recorded,
     * get(-1) throws.
     */
    private String imagePathSent() {
        List<String> messages = UnityPlayer.getMessages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("takePhoto.GetImagePath("));
        return last.substring("takePhoto.GetImagePath(".length(), last.length() - 1);
    }

    /**
     * Writes a 4x4 ARGB PNG at quality 100, creating missing parent directories first so the write
     * does not fail on a fresh directory.
     */
    private static void writeImage(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Answers the latest started activity (e.g. the crop) after writing an image where it was told to write. */
    private Intent answerWithImage() throws Exception {
        // Consumes the next for-result request, so it must be called only after the flow has
        // started the activity it is meant to answer.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A file URI is written at its own path; any other scheme, such as the crop's content URI,
        // is mapped to its last path segment inside PhotoManager.PATH, where the test expects that
        // URI's file to live.
        writeImage("file".equals(output.getScheme()) ? new File(output.getPath())
                : new File(PhotoManager.PATH, output.getLastPathSegment()));
        // Answers with RESULT_OK and an empty intent, since the output was already placed where
        // the intent said.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return request.intent;
    }

    @Test
    public void galleryPickSendsThePickedPath() throws Exception {
        PhotoManager.GetInstance().OpenGallery(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked image comes back as a file URI in the result data, and its path is what Unity
        // receives.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/a.png"))));
        assertEquals("/sdcard/a.png", imagePathSent());
    }

    @Test
    public void galleryCropSendsTheReencodedFile() throws Exception {
        PhotoManager.GetInstance().OpenGalleryCull(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The pick answers with a content URI; the next started activity is then the crop, which
        // answerWithImage answers.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = answerWithImage();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop app may write its output only through a content URI that the intent grants it.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        String path = imagePathSent();
        assertTrue(new File(path).length() > 0);
        // The sent file is non-empty and is not small.jpg, the file backing the crop output, so
        // the crop result is re-encoded into another file before its path goes to Unity.
        assertNotEquals(PhotoManager.PATH + "/small.jpg", path);

        // An output that does not decode as an image (null, as a device's decoder answers) is
        // reported, not saved.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PhotoManager.GetInstance().OpenGalleryCull(activity);
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // This crop is answered by hand rather than through answerWithImage, so the invalid bytes
        // written next are what the flow decodes.
        crop = shadow.getNextStartedActivityForResult().intent;
        // small.jpg under PATH is the file behind the crop's content output, so the decode sees
        // these bytes.
        Files.write(new File(PhotoManager.PATH, "small.jpg").toPath(), "not an image".getBytes());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(PhotoManager.RESOUCSE_ERRER, ShadowToast.getTextOfLatestToast());
        // The last Unity message is still the first run's path, so no new path was sent for the
        // failed crop.
        assertEquals(path, imagePathSent());
    }

    @Test
    public void cameraCaptureIsCroppedAndSent() throws Exception {
        PhotoManager.GetInstance().OpenCamera(activity);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture result carries no image, so the test writes the image to PATH/FILE_NAME
        // before delivering the result with a null intent.
        writeImage(new File(PhotoManager.PATH, PhotoManager.FILE_NAME));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The capture is followed by a crop request, answered the same way as in the gallery flow.
        answerWithImage();
        assertTrue(new File(imagePathSent()).exists());
    }

    @Test
    public void missingResultsToastAndSettingsReturnRetries() throws Exception {
        PhotoManager.GetInstance().OpenGallery(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // A cancelled pick ends in the PHOTO_ERROR toast.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(PhotoManager.PHOTO_ERROR, ShadowToast.getTextOfLatestToast());

        PhotoManager.GetInstance().OpenCamera(activity);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        // A camera result of OK with no capture file written also ends in PHOTO_ERROR.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(PhotoManager.PHOTO_ERROR, ShadowToast.getTextOfLatestToast());

        // These request codes go straight into onActivityResult because no activity was started
        // for them; with the activity set, each cancelled return restarts its flow: capture for
        // CAMERA_GET, the gallery pick for EXTERNAL_STORAGE_GET.
        PhotoManager.GetInstance().SetAtivity(activity);
        activity.onActivityResult(PhotoManager.CAMERA_GET, Activity.RESULT_CANCELED, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.getNextStartedActivity().getAction());
        activity.onActivityResult(PhotoManager.EXTERNAL_STORAGE_GET, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_PICK, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void isPhotoKnowsItsRequestCodes() {
        // Six request codes belong to the photo flows; 5 is checked as a code outside them.
        for (int code : new int[]{1, 2, 3, 4, 123, 124}) {
            assertTrue(PhotoManager.GetInstance().isPhoto(code));
        }
        assertFalse(PhotoManager.GetInstance().isPhoto(5));
    }

    @Test
    public void ossUploadStoresTheFileUnderItsBucketAndKey() throws Exception {
        // Port 0 lets the server take any free port; its endpoint then replaces OSS_ENDPOINT for
        // the rest of the test.
        OssServer oss = new OssServer().start(0);
        String endpoint = PhotoManager.OSS_ENDPOINT;
        PhotoManager.OSS_ENDPOINT = oss.endpoint();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Standard error is captured because the failed upload reports itself there, not through a
        // return value.
        System.setErr(new PrintStream(err, true));
        try {
            File file = new File(activity.getFilesDir(), "avatar.png");
            writeImage(file);
            // The expected key is the prefix concatenated directly with the file's full path, with
            // no separator added, as the missing file's key "avatars//nonexistent/a.png" below
            // also shows.
            String key = "avatars/" + file.getPath();
            // The missing file ends in onFailure, which prints its ClientException.
            PhotoManager.ossUpdateLoad(activity, "ak", "sk", "st", "/nonexistent/a.png", "avatars/");
            PhotoManager.ossUpdateLoad(activity, "ak", "sk", "st", file.getPath(), "avatars/");
            // Both uploads finish asynchronously, so the wait covers the stored object and the
            // printed ClientException together.
            GameSession.waitFor(() -> oss.object("shyx3d-client", key) != null && err.toString().contains("ClientException"));
            assertArrayEquals(Files.readAllBytes(file.toPath()), oss.object("shyx3d-client", key));
            assertTrue(err.toString().contains("ClientException"));
            // Nothing is stored under the missing file's key.
            assertNull(oss.object("shyx3d-client", "avatars//nonexistent/a.png"));
        } finally {
            // Restored in finally so a failing assertion does not leave the captured stream, the
            // local endpoint or the running server behind.
            System.setErr(old);
            PhotoManager.OSS_ENDPOINT = endpoint;
            oss.stop();
        }
    }
}
