package com.velvonex.base.widget.dialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.ResourceUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Helpers of helper C's tests (issue 3): the activity, waiting on the paused main looper, dialog views.
 */
public final class UiTestSupport {
    private UiTestSupport() {
    }

    /** A started activity, kept by AppManager as ChannelApi.onCreate does. */
    public static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (10 s at most) while background work runs. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    public static void click(Dialog dialog, String id) {
        dialog.findViewById(ResourceUtils.getId(id)).performClick();
    }

    /** FileProvider keeps the roots of the first test's data dirs in a static cache; each test has its own. */
    public static void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
