/*
 * Drives choosing a heart-rate strap: the HeartRateMonitor screen is opened from YGPS's menu item,
 * BLE scan results are fed straight into the callback that screen registered, and the strap's row
 * is tapped. setUp sets tracking.server to a fixed local address and tearDown clears it. The test
 * checks that a device advertising twice is listed once, that the tap stores its address and that
 * the screen closes.
 */
package com.galronor.tracking.heart_rate_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galronor.tracking.R;
import com.galronor.tracking.YGPS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseHeartRateStrapTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    @Before
    public void setUp() {
        System.setProperty("tracking.server", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        System.clearProperty("tracking.server");
    }

    @Test
    public void scannedStrapTappedInListIsStored() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter must be enabled before the screen opens so that it starts an LE scan.
        // getSingleLeScanCallback expects exactly one callback to have been registered.
        shadowOf(adapter).setEnabled(true);
        YGPS ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        shadowOf(ygps).clickMenuItem(R.id.camid);
        Intent intent = shadowOf(ygps).getNextStartedActivity();
        HeartRateMonitor monitor = Robolectric.buildActivity(HeartRateMonitor.class, intent).setup().get();

        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:AA:01");
        BluetoothDevice strap = adapter.getRemoteDevice(ADDRESS);
        shadowOf(strap).setName("HRM strap");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -70, new byte[0]);
        scan.onLeScan(strap, -60, new byte[0]);
        scan.onLeScan(strap, -58, new byte[0]); // advertises again: listed once
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = monitor.findViewById(R.id.hrm_devices);
        // One row per distinct device, in first-seen order: "other" at position 0 and the strap at
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        // Each row shows the device name, a newline, and then the address.
        assertEquals("HRM strap\n" + ADDRESS, list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);

        // The tapped address goes to "hrm_address" in the "PebbleBikePrefs" preferences, which is
        // where the test reads it.
        assertEquals(ADDRESS, RuntimeEnvironment.getApplication()
                .getSharedPreferences("PebbleBikePrefs", 0).getString("hrm_address", ""));
        assertTrue(monitor.isFinishing());
    }
}
