package com.velvonex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsAfterItsDelayOnceAndIsDismissed() {
        // dismissed within the delay: never shown
        LoadingDialog.showLoadingDialog(activity);
        LoadingDialog.dismissLoadingDialog();
        idleFor(600);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        LoadingDialog.showLoadingDialog(activity);
        idleFor(400);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // a second show while showing does nothing
        LoadingDialog.showLoadingDialog(activity);
        idleFor(600);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        LoadingDialog.dismissLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timerDismissesAfterSixSeconds() throws InterruptedException {
        LoadingDialog.showLoadingDialog(activity);
        idleFor(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        long end = System.currentTimeMillis() + 12000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // dismissed by the timer, a new show works again
        LoadingDialog.showLoadingDialog(activity);
        idleFor(500);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        LoadingDialog.dismissLoadingDialog();
    }
}
