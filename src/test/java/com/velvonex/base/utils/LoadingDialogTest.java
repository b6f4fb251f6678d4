/*
 * Checks LoadingDialog's delayed show, single instance and timed dismissal on a UiTestSupport
 * activity. The paused main looper's clock is advanced by hand to step across the show delay.
 * shown() counts every dialog shown during the test, so it grows with each new show rather than
 * reflecting what is visible now.
 */
package com.velvonex.base.utils;

import static com.velvonex.base.widget.dialog.UiTestSupport.activity;
import static com.velvonex.base.widget.dialog.UiTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = activity();
    }

    /**
     * Advances the main looper's clock by the given time, running the tasks that come due, without
     * real waiting.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int shown() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void showsAfterItsDelayOnceAndIsDismissed() {
        // dismissed within the delay: never shown
        LoadingDialog.showLoadingDialog(activity);
        LoadingDialog.dismissLoadingDialog();
        // Running past the delay after a dismiss shows nothing, so dismissing also cancels the
        // pending show.
        idleFor(600);
        assertEquals(0, shown());

        LoadingDialog.showLoadingDialog(activity);
        idleFor(400);
        assertEquals(0, shown());
        // The delay ends after 400 ms and no later than 500 ms.
        idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // a second show while showing does nothing
        LoadingDialog.showLoadingDialog(activity);
        idleFor(600);
        // Still one dialog shown in total.
        assertEquals(1, shown());
        LoadingDialog.dismissLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void timerDismissesAfterSixSeconds() throws InterruptedException {
        LoadingDialog.showLoadingDialog(activity);
        idleFor(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The six-second dismissal is waited for with UiTestSupport's polling waitFor rather than
        // a fixed idleFor.
        waitFor(() -> !dialog.isShowing());
        // a new show works again
        LoadingDialog.showLoadingDialog(activity);
        idleFor(500);
        // Two in total: the first, closed by the timer, and this new one.
        assertEquals(2, shown());
        LoadingDialog.dismissLoadingDialog();
    }
}
