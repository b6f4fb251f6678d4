package com.velvonex.base.widget.poplayer.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.poplayer.PopLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DayIntervalStrategyTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().setContext(context);
    }

    private DayIntervalStrategy strategy(int id, String dayInterval) {
        return new DayIntervalStrategy(new PopLayer(id, 4, dayInterval));
    }

    @Test
    public void countsShowingsInsideTheWindowThenStartsANewWindow() {
        String interval = "{\"day\":2,\"times\":2}";
        long before = System.currentTimeMillis();
        assertTrue(strategy(1, interval).judgeShow(context));
        String endKey = strategy(1, interval).getLimitDayPopLayerId(context, 4, "1");
        long end = SharedPreferencesHelper.getLong(endKey);
        assertTrue(end >= before + 2 * 86400000L && end <= System.currentTimeMillis() + 2 * 86400000L);
        assertTrue(strategy(1, interval).judgeShow(context));
        assertFalse(strategy(1, interval).judgeShow(context));
        assertFalse(strategy(1, interval).judgeShow(context));
        // another pop layer counts on its own
        assertTrue(strategy(2, interval).judgeShow(context));

        // the window is over: a new one starts and counts this showing as the first
        SharedPreferencesHelper.save(endKey, System.currentTimeMillis() - 1);
        assertTrue(strategy(1, interval).judgeShow(context));
        assertEquals(1, SharedPreferencesHelper.getInt(strategy(1, interval).getDayIntervalPopLayerId(context, 4, "1")));
        assertTrue(strategy(1, interval).judgeShow(context));
        assertFalse(strategy(1, interval).judgeShow(context));
    }

    @Test
    public void dayZeroTimesZeroAndBadSettings() {
        for (int i = 0; i < 3; i++) {
            assertTrue(strategy(3, "{\"day\":0,\"times\":1}").judgeShow(context));
            assertTrue(strategy(3, "").judgeShow(context));
            assertTrue(strategy(3, "not json").judgeShow(context));
            assertFalse(strategy(4, "{\"day\":1,\"times\":0}").judgeShow(context));
        }
    }
}
