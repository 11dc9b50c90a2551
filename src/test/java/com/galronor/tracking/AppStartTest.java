/*
 * Checks that the launcher Intent resolves to YGPS and that YGPS shows its START button. It also
 * checks that each of four menu items starts the expected screen, which is then built from that
 * Intent and must contain its main view. Before each test the tracking.server property is pointed
 * at the loopback address, and it is cleared afterwards.
 */
package com.galronor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.test.core.app.ApplicationProvider;

import com.dranono.recyclerview.MainActivity;
import com.galronor.tracking.heart_rate_monitor.HeartRateMonitor;
import com.stock.trackportfolios.StatisticUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void noOutsideAddress() {
        System.setProperty("tracking.server", "http://127.0.0.1:9");
    }

    @After
    public void clearAddress() {
        // Cleared so the value does not carry over into other tests run in the same JVM.
        System.clearProperty("tracking.server");
    }

    @Test
    public void launcherStartsYgpsWhoseMenuOpensEveryScreen() {
        Context app = ApplicationProvider.getApplicationContext();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(YGPS.class.getName(), launcher.activityInfo.name);

        YGPS ygps = Robolectric.buildActivity(YGPS.class, launch).setup().get();
        assertNotNull(ygps.findViewById(R.id.MAIN_START_BUTTON));

        // The three arrays are parallel: position i pairs a menu item with the screen it must
        // start and a view id that screen must contain.
        int[] items = {R.id.action_settings, R.id.camid, R.id.all, R.id.statistic};
        Class<?>[] screens = {SettingsActivity.class, HeartRateMonitor.class, MainActivity.class, StatisticUI.class};
        int[] views = {android.R.id.list, R.id.hrm_devices, R.id.mRecyclerView, R.id.my_recycler_view};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem reports whether the activity handled the item, so YGPS must handle
            // each of the four.
            assertTrue(shadowOf(ygps).clickMenuItem(items[i]));
            Intent sent = shadowOf(ygps).getNextStartedActivity();
            assertEquals(screens[i].getName(), sent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), sent).setup().get();
            // The screen's simple name is the failure message, naming which screen lacks its view.
            assertNotNull(screens[i].getSimpleName(), screen.findViewById(views[i]));
        }
    }
}
