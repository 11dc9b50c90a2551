/*
 * Follows heart rate from a Bluetooth LE strap through a tracked run. A strap address saved in the
 * "PebbleBikePrefs" preferences and a bindable BluetoothLeService let START connect to the
 * device's GATT. Simulated notifications and location fixes then reach YGPS's label and the stored
 * rows. startWithStrap must run first in each test: it leaves ygps and the started GPSTracker
 * controller in place, and the strap test then fills gatt and measurement from the shadow device.
 * The second test checks that destroying the tracker after the strap service has dropped still
 * unbinds it and unregisters its receiver.
 */
package com.galronor.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.galronor.tracking.feedback.DataProvider;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HeartRateDuringRunTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic measurement;
    private YGPS ygps;
    /**
     * fixTime and lat move forward with each fix, so every fix is at a new place and time.
     */
    private long fixTime = System.currentTimeMillis();
    private double lat = 51.5;

    @Before
    public void setUp() {
        System.setProperty("tracking.server", "http://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        System.clearProperty("tracking.server");
    }

    /** A strap is chosen and its service can be bound; START, then the tracker runs. */
    private ServiceController<GPSTracker> startWithStrap() {
        app.getSharedPreferences("PebbleBikePrefs", 0).edit().putString("hrm_address", ADDRESS).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        // A bind to BluetoothLeService from the app hands back this instance's binder, so the
        // service the app binds is the one built here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), ble.onBind(null));

        ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        ygps.findViewById(R.id.MAIN_START_BUTTON).performClick();
        Intent start = shadowOf(ygps).getNextStartedService();
        // The service Intent recorded by START is run on a GPSTracker built from it, with create
        // and then one start command; idle delivers what they post.
        ServiceController<GPSTracker> tracker = Robolectric.buildService(GPSTracker.class, start).create().startCommand(0, 1);
        idle();
        return tracker;
    }

    @Test
    public void strapReadingsShowOnYgpsAndGoIntoRows() {
        startWithStrap();

        // The strap: a heart-rate service whose measurement notifies.
        measurement = new BluetoothGattCharacteristic(
                UUID.fromString(BLESampleGattAttributes.HEART_RATE_MEASUREMENT),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(BLESampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService heartRate = new BluetoothGattService(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        heartRate.addCharacteristic(measurement);
        // The device's first GATT is the connection made during START, so it must already exist
        // here.
        gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(heartRate);
        // Connecting lets the app discover the service added just above.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // Services discovered -> notifications on: the configuration descriptor is written.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes());

        // Before any fix (code -6): 8-bit rate 150, then RR-interval bytes that a 16-bit read
        // would take in.
        notifyMeasurement(0x10, 150, 0x20, 0x03);
        // A 16-bit read of 150 then 0x20 would give 150 + 32 × 256 = 8342, so "150" shows the
        // flags byte was honoured.
        assertEquals("150", heartRateText());

        // With fixes (HEARTRATE extra): the label is cleared so the fixes must fill it again.
        ((TextView) ygps.findViewById(R.id.txtCategoryName)).setText("");
        fix();
        fix();
        assertEquals("150", heartRateText());
        Cursor rows = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES,
                new String[] {"heart_rate"}, null, null, null);
        // Every stored row carries the strap's latest reading, 150.
        assertTrue("no rows stored", rows.getCount() > 0);
        while (rows.moveToNext()) {
            assertEquals("150", rows.getString(0));
        }
        rows.close();

        // 16-bit rate (flags bit 0 set): 0x012C = 300; an 8-bit read gives 44.
        notifyMeasurement(0x01, 0x2C, 0x01);
        // A fix after the new reading brings 300 to the label.
        fix();
        assertEquals("300", heartRateText());

        // A dropped link is reconnected over the same connection.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        // After the drop and one looper pass, the shadow GATT reports connected again.
        assertTrue(shadowOf(gatt).isConnected());
    }

    @Test
    public void stopAfterTheStrapServiceDisconnectedReleasesItsBindingAndReceiver() {
        ServiceController<GPSTracker> tracker = startWithStrap();
        // onServiceDisconnected is called on the first recorded binding, as if the LE service had
        // gone away before STOP.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, BluetoothLeService.class));
        tracker.destroy();
        // Even after that loss, destroying the tracker must leave no binding and no receiver for
        // the LE data broadcast.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.galronor.tracking.ble.ACTION_DATA_AVAILABLE")));
    }

    private void notifyMeasurement(int... bytes) {
        // The arguments are ints so that values above 127, such as 150, can be given; the cast
        // keeps their low eight bits.
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        measurement.setValue(value);
        // The GATT's registered callback is called directly with the new value, as a notification
        // would be, and idle then delivers what the app posts from it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        idle();
    }

    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-0.12);
        location.setAltitude(20);
        location.setAccuracy(3);
        location.setSpeed(3);
        location.setTime(fixTime);
        // 0.0003 degrees of latitude is about 33 m, and the next fix comes 10 s later.
        lat += 0.0003;
        fixTime += 10000;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private String heartRateText() {
        return ((TextView) ygps.findViewById(R.id.txtCategoryName)).getText().toString();
    }

    private static void idle() {
        // Runs only what is due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
