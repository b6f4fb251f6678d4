package com.velvonex.base.widget.poplayer.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.widget.dialog.ExitDialog;
import com.velvonex.base.widget.poplayer.PopLayer;
import com.velvonex.core.callback.ExitListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExitStrategyTest {
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Shows an exit dialog through a pop layer with ExitStrategy; returns the content's visibility.
     */
    private int showExit(boolean withInner) {
        ExitDialog dialog = new ExitDialog(activity);
        dialog.setContentUrl("http://127.0.0.1:28451/exit.png");
        dialog.setExitListener(new ExitListener() {
            @Override
            public void exitSuccess() {
                calls.add("exit");
            }

            @Override
            public void exitCancel() {
                calls.add("continue");
            }
        });
        PopLayer popLayer = new PopLayer(9, 4, "{\"day\":1,\"times\":1}");
        popLayer.setPopLayerDialog(dialog);
        popLayer.setStrategy(new ExitStrategy(popLayer, withInner ? new DayIntervalStrategy(popLayer) : null));
        assertTrue(popLayer.show(activity));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        return dialog.findViewById(ResourceUtils.getId("jh_exit_content")).getVisibility();
    }

    @Test
    public void dialogAlwaysShownContentOnlyWhenInnerStrategyAllows() {
        assertEquals(View.VISIBLE, showExit(true));
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("jh_exit_continue")).performClick();
        // the day's one showing is used: the dialog comes without content
        assertEquals(View.GONE, showExit(true));
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("jh_exit_exit")).performClick();
        assertEquals(View.GONE, showExit(false));
        assertEquals("[continue, exit]", calls.toString());
    }
}
