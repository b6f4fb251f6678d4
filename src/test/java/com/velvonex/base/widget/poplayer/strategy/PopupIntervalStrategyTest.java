/*
 * Drives DayIntervalStrategy.judgeShow, which allows a set number of showings per pop layer inside
 * a window of days and keeps the window end and count in SharedPreferences. It also checks that
 * ExitStrategy always shows the exit dialog and shows its content only when the optional inner
 * strategy allows. Those stored values last for the whole test, so each assertion depends on the
 * showings before it.
 */
package com.velvonex.base.widget.poplayer.strategy;

import static com.velvonex.base.widget.dialog.UiTestSupport.activity;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.dialog.ExitDialog;
import com.velvonex.base.widget.poplayer.PopLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pop layer strategies: DayIntervalStrategy's window and count, ExitStrategy's dialog and content.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupIntervalStrategyTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = activity();
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton after each test.
        Glide.tearDown();
    }

    private boolean show(int id, String dayInterval) {
        // A new strategy each call, so the only state carried between calls is what it stored in
        // SharedPreferences.
        return new DayIntervalStrategy(new PopLayer(id, 4, dayInterval)).judgeShow(activity);
    }

    @Test
    public void dayIntervalCountsShowingsInsideTheWindowThenStartsANewWindow() {
        String interval = "{\"day\":2,\"times\":2}";
        long before = System.currentTimeMillis();
        assertTrue(show(1, interval));
        DayIntervalStrategy strategy = new DayIntervalStrategy(new PopLayer(1, 4, interval));
        // This key holds the end time of the current window for layer 1.
        String endKey = strategy.getLimitDayPopLayerId(activity, 4, "1");
        long end = SharedPreferencesHelper.getLong(endKey);
        // The first showing sets the end to its start plus 2 days (2 × 86400000 ms); the bounds
        // allow for time elapsed during the call.
        assertTrue(end >= before + 2 * 86400000L && end <= System.currentTimeMillis() + 2 * 86400000L);
        assertTrue(show(1, interval));
        // times is 2, so the third and fourth showings are refused, while layer 2 counts on its
        // own.
        assertFalse(show(1, interval));
        assertFalse(show(1, interval));
        assertTrue(show(2, interval));
        // the window is over: a new one starts with this showing as its first
        SharedPreferencesHelper.save(endKey, System.currentTimeMillis() - 1);
        assertTrue(show(1, interval));
        // The restarted window's count is 1 after the showing that started it.
        assertEquals(1, SharedPreferencesHelper.getInt(strategy.getDayIntervalPopLayerId(activity, 4, "1")));
        assertTrue(show(1, interval));
        assertFalse(show(1, interval));
    }

    @Test
    public void dayIntervalDayZeroTimesZeroAndBadSettings() {
        for (int i = 0; i < 3; i++) {
            // Day 0, an empty setting and non-JSON text always show, and times 0 never does; three
            // rounds show no count builds up.
            assertTrue(show(3, "{\"day\":0,\"times\":1}"));
            assertTrue(show(3, ""));
            assertTrue(show(3, "not json"));
            assertFalse(show(4, "{\"day\":1,\"times\":0}"));
        }
    }

    /** Shows an exit dialog through a pop layer with ExitStrategy; answers its content's visibility. */
    private int showExit(boolean withInner) {
        ExitDialog dialog = new ExitDialog(activity);
        dialog.setContentUrl("http://127.0.0.1:28451/exit.png");
        PopLayer popLayer = new PopLayer(9, 1, "{\"day\":1,\"times\":1}");
        popLayer.setPopLayerDialog(dialog);
        // ExitStrategy wraps either a DayIntervalStrategy on the same layer or no inner strategy.
        popLayer.setStrategy(new ExitStrategy(popLayer, withInner ? new DayIntervalStrategy(popLayer) : null));
        assertTrue(popLayer.show(activity));
        assertTrue(ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
        dialog.dismiss();
        // The visibility is read after dismissing; the dialog's views stay reachable.
        return dialog.findViewById(ResourceUtils.getId("jh_exit_content")).getVisibility();
    }

    @Test
    public void exitDialogAlwaysShownContentOnlyWhenInnerStrategyAllows() {
        // The first showing fits the one-per-day window, so the content is visible.
        assertEquals(View.VISIBLE, showExit(true));
        // the window's one showing is used: the dialog comes without content
        assertEquals(View.GONE, showExit(true));
        // With no inner strategy the content stays hidden.
        assertEquals(View.GONE, showExit(false));
    }
}
