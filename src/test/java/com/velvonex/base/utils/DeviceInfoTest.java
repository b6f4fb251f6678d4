/*
 * Exercises DeviceInfo and DeviceIdUtils against Robolectric's settings, preferences, package
 * manager and files, covering how the client id, device id and OAID are chosen and where the
 * device id is kept. The device id has three copies: an xml file and an audio file under
 * FileUtils.audioPath, plus app preferences. After each getDeviceId call the test expects all
 * three to hold the first non-empty copy, read in xml, preferences, audio order. DeviceInfo caches
 * values in static fields, so setUp clears them and deletes the files under audioPath before every
 * test. OAID lookups answer through a callback that the oaid helper waits for by idling the main
 * looper.
 */
package com.velvonex.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.velvonex.base.callback.IOAIDGetter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * The app's package name, appended to the Android id before hashing to form the client id, as
     * the expected values below compute it.
     */
    private static final String PKG = "com.lanmera.mubaomubao1005";
    private static final String NO_OAID = "00000000-0000-0000-0000-000000000000";
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        AppManager.getInstance().setContext(context);
        // DeviceInfo caches these for the process lifetime
        ReflectionHelpers.setStaticField(DeviceInfo.class, "androidId", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "ud", null);
        // Files under audioPath survive between tests, so copies left by an earlier test are
        // deleted; listFiles returns null when the directory does not exist yet.
        File[] files = new File(FileUtils.audioPath).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    public void getDeviceInfo_sendsKeptDeviceIdAndClientIdFromAndroidId() {
        // The test puts the Android id in Settings.System under "android_id", the place DeviceInfo
        // reads it from in these tests.
        Settings.System.putString(resolver, "android_id", "a1b2c3");

        JsonObject device = DeviceInfo.getDeviceInfo();

        String did = device.get("did").getAsString();
        // A generated device id is 33 characters starting with "5", and getDeviceInfo reports the
        // same id DeviceIdUtils keeps.
        assertTrue(did, did.startsWith("5") && did.length() == 33);
        assertEquals(did, DeviceIdUtils.getInstance().getDeviceId());
        // With no OAID saved, the client id is the MD5 of the Android id followed by PKG.
        String clientId = MD5Util.md5("a1b2c3" + PKG);
        assertEquals(clientId, device.get("clientid").getAsString());
        assertEquals("a1b2c3", device.get("androidid").getAsString());
        // With no OAID saved, the field is present but empty.
        assertEquals("", device.get("oaid").getAsString());
        // once saved, the client id stays even when an OAID arrives later
        SharedPreferencesHelper.save(Constants.ANDROID_OAID, "5d6e-7f80");
        assertEquals(clientId, DeviceInfo.getClientId());
        // getDeviceInfo reads the OAID afresh, while getClientId keeps its saved value.
        assertEquals("5d6e-7f80", DeviceInfo.getDeviceInfo().get("oaid").getAsString());
    }

    @Test
    public void getCurrentWifiName_isEmptyOnADeviceWithoutAWifiService() {
        // wifiName is cached as well, so it is cleared to force a new lookup.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "wifiName", null);
        ShadowContextImpl base = Shadow.extract(((Application) context).getBaseContext());
        // Without the Wi-Fi service the lookup finds no manager, and the name comes back empty
        // rather than throwing.
        base.removeSystemService(Context.WIFI_SERVICE);
        assertEquals("", DeviceInfo.getCurrentWifiName());
    }

    @Test
    public void getClientId_prefersValidOaidThenAndroidIdThenUd() {
        Settings.System.putString(resolver, "android_id", "a1b2c3");
        SharedPreferencesHelper.save(Constants.ANDROID_OAID, "5d6e-7f80");
        // A valid OAID wins: the client id is the MD5 of the OAID alone, without PKG.
        assertEquals(MD5Util.md5("5d6e-7f80"), DeviceInfo.getClientId());

        // Blanking the saved CLIENTID forces the next call to recompute; otherwise the first
        // result would be kept, as the previous test shows.
        SharedPreferencesHelper.save("CLIENTID", "");
        // "0000-0000" is not accepted as an OAID, so the Android id is used instead.
        SharedPreferencesHelper.save(Constants.ANDROID_OAID, "0000-0000");
        assertEquals(MD5Util.md5("a1b2c3" + PKG), DeviceInfo.getClientId());

        SharedPreferencesHelper.save("CLIENTID", "");
        Settings.System.putString(resolver, "android_id", null);
        // Both the setting and the cached androidId are cleared, so no Android id is found at all.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "androidId", null);
        String ud = DeviceInfo.getClientId();
        // With neither a usable OAID nor an Android id, the client id falls back to ud, a
        // 36-character value that getUd also returns.
        assertEquals(36, ud.length());
        assertEquals(ud, DeviceInfo.getUd());
    }

    @Test
    public void getDeviceId_keptInThreeStoresAndRestoredFromFirstNonEmpty() throws Exception {
        DeviceIdUtils ids = DeviceIdUtils.getInstance();
        // The first call creates a new id and writes it to all three stores.
        String created = ids.getDeviceId();
        assertStores(created);

        // the external xml copy wins over the others
        FileUtils.getInstance().writeDeviceIdToXml("xml-id");
        assertEquals("xml-id", ids.getDeviceId());
        assertStores("xml-id");

        // without it, the app's own copy
        new File(FileUtils.audioPath, "device_id.xml").delete();
        // Only the preferences copy now holds an id, under the DEVICE_ID key.
        prefs().edit().putString(DeviceIdUtils.DEVICE_ID, "sp-id").commit();
        assertEquals("sp-id", ids.getDeviceId());
        assertStores("sp-id");

        // only the audio copy left
        new File(FileUtils.audioPath, "device_id.xml").delete();
        prefs().edit().clear().commit();
        writeAudio("audio-id");
        assertEquals("audio-id", ids.getDeviceId());
        assertStores("audio-id");

        // without the storage permission only the app's own copy counts
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(PKG).requestedPermissions = new String[0];
        FileUtils.getInstance().writeDeviceIdToXml("xml-id");
        // The xml written just before is ignored, and the preferences copy, restored from audio
        // earlier, still answers.
        assertEquals("audio-id", ids.getDeviceId());
        prefs().edit().clear().commit();
        // With preferences cleared as well, a new id is created.
        String fresh = ids.getDeviceId();
        assertTrue(fresh, fresh.startsWith("5") && fresh.length() == 33);
        assertEquals(fresh, prefs().getString(DeviceIdUtils.DEVICE_ID, ""));
        // The new id went to preferences only; the xml still holds what was written before, so
        // getDeviceId neither read nor overwrote it without the permission.
        assertEquals("xml-id", FileUtils.getInstance().getDeviceIdFromXml());
    }

    @Test
    public void getOAID_answersOnMainThreadFromDeviceServices() {
        // an id held by the device
        Settings.Global.putString(resolver, "oaid", "abcd-1234");
        // The answer reaches the callback on the main thread, hence the "ok:" prefix.
        assertEquals("ok:abcd-1234", oaid());
        // none held, not Huawei
        Settings.Global.putString(resolver, "oaid", null);
        // With no id held and a brand other than Huawei, onOAIDGetError runs on the main thread.
        assertTrue(oaid().startsWith("error:"));

        // Huawei: falls back to the advertising id client
        ShadowBuild.setBrand("HUAWEI");
        // On a Huawei brand the id comes from "pps_oaid" while "pps_track_limit" is "false".
        Settings.Global.putString(resolver, "pps_oaid", "hw-oaid-9");
        Settings.Global.putString(resolver, "pps_track_limit", "false");
        assertEquals("ok:hw-oaid-9", oaid());
        Settings.Global.putString(resolver, "oaid", NO_OAID);
        // NO_OAID in the "oaid" setting does not override the Huawei value.
        assertEquals("ok:hw-oaid-9", oaid());
        Settings.Global.putString(resolver, "pps_track_limit", "true");
        // With the limit flag "true", the answer is NO_OAID instead of the stored pps_oaid.
        assertEquals("ok:" + NO_OAID, oaid());
        Settings.Global.putString(resolver, "pps_oaid", null);
        // Without pps_oaid, the Huawei path ends in an error as well.
        assertTrue(oaid().startsWith("error:"));
    }

    /**
     * Runs getOAID and returns the first callback outcome, prefixed "ok:" or "error:" when it ran
     * on the main looper and "worker:" otherwise, so an off-thread callback fails the equality
     * checks; waitFor idles the main looper so callbacks posted there are delivered.
     */
    private String oaid() {
        List<String> results = new ArrayList<>();
        DeviceInfo.getOAID(new IOAIDGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                results.add((Looper.myLooper() == Looper.getMainLooper() ? "ok:" : "worker:") + result);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                results.add((Looper.myLooper() == Looper.getMainLooper() ? "error:" : "worker:") + error);
            }
        });
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * The preferences file is named by the same DEVICE_ID constant that keys the id inside it.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences(DeviceIdUtils.DEVICE_ID, Context.MODE_PRIVATE);
    }

    /**
     * Reads the bundled asset whose bytes form the head of the audio copy.
     */
    private byte[] assetAudio() throws Exception {
        try (InputStream is = context.getAssets().open("xc_jh_sdk/" + FileUtils.audioName)) {
            return is.readAllBytes();
        }
    }

    /**
     * Builds an audio copy by hand: the asset's bytes followed directly by the id's bytes,
     * replacing any earlier file.
     */
    private void writeAudio(String deviceId) throws Exception {
        try (FileOutputStream os = new FileOutputStream(FileUtils.audioPath + FileUtils.audioName)) {
            os.write(assetAudio());
            os.write(deviceId.getBytes());
        }
    }

    /** The id in the xml, the app's preferences and, once its copy is written, the audio file. */
    private void assertStores(String deviceId) throws Exception {
        assertEquals(deviceId, FileUtils.getInstance().getDeviceIdFromXml());
        assertEquals(deviceId, prefs().getString(DeviceIdUtils.DEVICE_ID, ""));
        File audio = new File(FileUtils.audioPath + FileUtils.audioName);
        byte[] asset = assetAudio();
        assertEquals(4420, asset.length);
        // The audio copy is written off the test thread, so its length is polled until it equals
        // the 4420-byte asset plus the id; for "sp-id" that is 4425 bytes.
        waitFor(() -> audio.length() == 4420 + deviceId.length());
        byte[] bytes = Files.readAllBytes(audio.toPath());
        byte[] head = new byte[4420];
        System.arraycopy(bytes, 0, head, 0, 4420);
        assertArrayEquals(asset, head);
        // The tail after the asset bytes must decode to exactly the id.
        assertEquals(deviceId, new String(bytes, 4420, bytes.length - 4420));
    }

    /**
     * Polls for up to 5 seconds, idling the main looper between 10 ms sleeps and failing with
     * "timed out" inside the loop; an interrupt becomes an AssertionError so oaid, which declares
     * no checked exceptions, can call it.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
