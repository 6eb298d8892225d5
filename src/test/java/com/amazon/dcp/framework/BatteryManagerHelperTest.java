/*
 * Drives BatteryManagerHelper through fake sticky ACTION_BATTERY_CHANGED broadcasts. The test
 * checks the percentage, low-battery, charging and plugged-in answers that the helper derives from
 * the latest broadcast.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22: battery state from the sticky battery broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BatteryManagerHelperTest {
    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is sticky, so the helper can read it when asked without registering
     * beforehand; each call replaces the previous battery state.
     */
    private void battery(int level, int scale, int status, int plugged) {
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void readsTheStickyBatteryIntent() {
        final BatteryManagerHelper helper = new BatteryManagerHelper(mContext);
        // Without a battery broadcast the level counts as full.
        assertEquals(100, helper.getBatteryPercentage());
        assertFalse(helper.isBatteryLow());

        battery(57, 200, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // The percentage is level over scale times 100: 57 * 100 / 200 = 28.5 becomes 28, which is
        // below the threshold, so the battery is low.
        assertEquals(28, helper.getBatteryPercentage());
        assertTrue(helper.isBatteryLow());
        assertTrue(helper.isBatteryCharging());
        assertTrue(helper.isPluggedIn());

        battery(60, 200, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // 60 of 200 is exactly 30, the boundary value.
        assertEquals(30, helper.getBatteryPercentage());
        // The threshold is 25 + 5 and the comparison strict: 30% is not low.
        assertFalse(helper.isBatteryLow());
        assertFalse(helper.isBatteryCharging());
        // A plugged value of 0 means no power source.
        assertFalse(helper.isPluggedIn());
    }
}
