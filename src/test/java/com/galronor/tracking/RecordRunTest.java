/*
 * Records runs end to end through YGPS and the GPSTracker service. START sends a service Intent
 * that runService builds and starts, fix feeds simulated GPS locations, and stop clicks STOP and
 * then destroys the service. The tests check the rows stored in DataProvider's table and the texts
 * YGPS shows. They also cover the permission and GPS-off paths, spoken progress, miles chosen in
 * settings, the rate prompt, barometric altitude and a screen replaced on rotation. Each test
 * begins with GPS enabled and the tracking.server property at loopback. Tests that change a
 * setting launch a new YGPS before checking its effect.
 */
package com.galronor.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galronor.tracking.feedback.DataProvider;
import com.galronor.tracking.permitions.LocationActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RecordRunTest {
    private Application app;
    private YGPS ygps;
    private ServiceController<GPSTracker> service;
    /**
     * A fixed epoch start, so fix times are exact offsets in seconds.
     */
    private static final long T0 = 1700000000000L;

    @Before
    public void setUp() {
        System.setProperty("tracking.server", "http://127.0.0.1:9");
        app = ApplicationProvider.getApplicationContext();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        System.clearProperty("tracking.server");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() {
        ygps = Robolectric.buildActivity(YGPS.class).setup().get();
    }

    private TextView view(int id) {
        return (TextView) ygps.findViewById(id);
    }

    /** START, then the service runs the started Intent. */
    private void start() {
        view(R.id.MAIN_START_BUTTON).performClick();
        runService();
    }

    private void runService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());
        // The recorded Intent must name GPSTracker; the test builds that service itself and
        // delivers one start command.
        service = Robolectric.buildService(GPSTracker.class, started).create().startCommand(0, 1);
        idle();
    }

    /** STOP, then the stopped service is destroyed. */
    private void stop() {
        assertEquals("STOP", view(R.id.MAIN_START_BUTTON).getText().toString());
        view(R.id.MAIN_START_BUTTON).performClick();
        // stopService only records the request here, so the service is destroyed by hand, and idle
        // lets YGPS react.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        idle();
    }

    /** A fix degreesNorth of the start point, seconds after it. */
    private void fix(double degreesNorth, int seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(40.0 + degreesNorth);
        l.setLongitude(-3.7);
        l.setAltitude(600 + seconds);
        l.setAccuracy(3f);
        l.setSpeed(3f);
        l.setTime(T0 + seconds * 1000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    private void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    @Test
    public void startFixesStopRecordsOneRunShowsItAndOffersShare() {
        launch();
        // Without the location grant, START opens the permission screen, which closes when answered.
        view(R.id.MAIN_START_BUTTON).performClick();
        Intent ask = shadowOf(ygps).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), ask.getComponent().getClassName());
        LocationActivity permission = Robolectric.buildActivity(LocationActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PERMISSION_GRANTED. Answering closes the permission screen and
        // leaves the tracker's start Intent pending.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{0});
        assertTrue(permission.isFinishing());
        runService();

        // Three fixes 0.001 degrees apart (about 111 m near 40 degrees north) and 10 s apart.
        fix(0, 0);
        fix(0.001, 10);
        fix(0.002, 20);

        Cursor c = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
        // There is one row per fix, all under run id 1, with time in seconds since the first fix.
        assertEquals(3, c.getCount());
        String times = "";
        while (c.moveToNext()) {
            assertEquals("1", c.getString(c.getColumnIndex("userid")));
            times += c.getString(c.getColumnIndex("time")) + " ";
        }
        assertEquals("0 10 20 ", times);
        c.close();

        // The speed 10.8 km/h is the fixes' 3 m/s × 3.6. 0.002 degrees is about 222.07 m, shown as
        // 0.22 km, and 222.07 m in 20 s averages 39.97 km/h.
        assertEquals("Speed\n10.8 km/h", view(R.id.speed).getText().toString());
        assertEquals("Distance\n0.22 km", view(R.id.distance).getText().toString());
        assertEquals("39.97", view(R.id.MAIN_AVG_SPEED_TEXT).getText().toString());
        assertEquals("Time\n0:00:20 ", view(R.id.timezz).getText().toString());
        assertEquals("Excellent", view(R.id.MAIN_STATUS_TEXT).getText().toString());

        stop();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog after STOP holds the spinnerbuy view, and the button is back to START.
        assertNotNull(share.findViewById(R.id.spinnerbuy));
        assertEquals("START", view(R.id.MAIN_START_BUTTON).getText().toString());
    }

    @Test
    public void gpsOffShowsTheGpsSettingsAlert() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        start();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS settings", shadowOf(alert).getTitle().toString());
        assertEquals("START", view(R.id.MAIN_START_BUTTON).getText().toString());
    }

    @Test
    public void distanceMarkSpeaksTheProgressInTheChosenLanguage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPref("distance_trigger", "0.5");
        setPref("language", "2");
        // Lets the shadow engine accept Locale.US, the language the test expects for setting "2".
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        launch();
        start();
        ShadowTextToSpeech tts = shadowOf(service.get().tts);
        // The shadow engine does not call its init listener, so the test reports success itself
        // before any fix.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        fix(0, 0);
        fix(0.0025, 60);
        // About 0.28 km by 60 s is short of the 0.5 km mark, so nothing has been spoken yet.
        assertTrue(tts.getSpokenTextList().isEmpty());
        // About 0.555 km by 120 s crosses the mark. The speech gives the mark 0.5, 2 minutes, a
        // speed of 3 m/s as 10.8, and an average of 555.2 m / 120 s × 3.6 = 16.7 km/h.
        fix(0.005, 120);
        assertEquals(Locale.US, tts.getCurrentLanguage());
        String said = String.join("|", tts.getSpokenTextList());
        assertEquals("Distance|0.5|kilometers|Time|2 minutes|Speed|10.8|kilometers per hour"
                + "|Average Speed|16.7|kilometers per hour", said);
    }

    @Test
    public void milesSavedInSettingsChangeWhatYgpsShows() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        shadowOf(ygps).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(ygps).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        ((ListPreference) settings.findPreference("units")).setValue("0");
        launch();
        assertEquals("Avg speed (mph)", view(R.id.MAIN_AVG_SPEED_LABEL).getText().toString());
        start();
        fix(0, 0);
        // 0.01 degrees in 300 s; the speed shows 3 m/s as 6.71 mph.
        fix(0.01, 300);
        assertEquals("Speed\n6.71 mph", view(R.id.speed).getText().toString());
        assertEquals("Distance\n0.68 miles", view(R.id.distance).getText().toString());
    }

    @Test
    public void ratePromptAfterTwoStopsUntilNoThanks() {
        app.getSharedPreferences("rateus", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();
        launch();
        start();
        stop();
        // With no fixes in the run, the first STOP shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        stop();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        // The second STOP brings up the rate prompt.
        assertEquals("Rate this app", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button saved dontshowagain, so the third STOP opens no new dialog and the
        // latest one is still this prompt.
        assertTrue(app.getSharedPreferences("rateus", 0).getBoolean("dontshowagain", false));
        start();
        stop();
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void barometricAltitudeIsStoredWithTheNextFix() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(pressure);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        start();
        // 950 hPa is sent before the first fix, and the fix's own altitude of 600 m is not what
        // gets stored.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, new float[]{950f}).build());
        fix(0, 0);
        Cursor rows = app.getContentResolver().query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
        assertTrue(rows.moveToLast());
        // The expected value is the standard-atmosphere height for 950 hPa, within 0.01 m.
        assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 950f),
                Double.parseDouble(rows.getString(rows.getColumnIndex("altitude"))), 0.01);
        rows.close();
    }

    @Test
    public void unitsThatAreNotANumberShowKilometres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPref("units", "0"); // miles first, so what the factors held before is known
        launch();
        setPref("units", "");
        launch();
        start();
        fix(0, 0);
        fix(0.01, 300);
        // With empty units, the fixes' 3 m/s shows in km/h.
        assertEquals("Speed\n10.8 km/h", view(R.id.speed).getText().toString());
    }

    @Test
    public void aScreenGoneOnRotationNoLongerTakesTheServiceMessages() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<YGPS> screen = Robolectric.buildActivity(YGPS.class).setup();
        YGPS gone = screen.get();
        // recreate destroys the first YGPS and builds a second one, and START is clicked on the
        // new screen.
        ygps = screen.recreate().get();
        start();
        assertEquals("STOP", view(R.id.MAIN_START_BUTTON).getText().toString());
        // Only the live screen switches to STOP; the destroyed one keeps START, so the service's
        // messages no longer reach it.
        assertEquals("START", ((TextView) gone.findViewById(R.id.MAIN_START_BUTTON)).getText().toString());
    }
}
