/*
 * Drives a whole run through the app under Robolectric. YGPS's start button starts the GPSTracker
 * service, simulated GPS locations are fed to it, and the tests then read the HTTP requests that
 * the local test server recorded. setUp creates a new server for each test, puts its base address
 * in the tracking.server property that the assertions expect the app's requests to reach, grants
 * fine location and enables the GPS provider. tearDown undoes the property and stops the server.
 * The tests cover saving a stopped run, renewing an expired Strava token when the service starts,
 * and live-tracking posts. Work that ends in a request is waited on with await, not checked right
 * after one idle.
 */
package com.galronor.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendRunTest {
    /**
     * Recording server rebuilt per test; received(path) gives one string map per request, holding
     * headers, form fields, "body" and the server's "answer" under the keys the tests read.
     */
    private StandInServer server;
    private Application app;
    private YGPS ygps;
    private ServiceController<GPSTracker> service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        System.setProperty("tracking.server", server.base());
        app = ApplicationProvider.getApplicationContext();
        // Without the permission and an enabled GPS provider the service would have no location
        // updates to receive, and simulateLocation in startRun would reach nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Cleared so that a later test class in the same JVM does not find the address of a server
        // that has already been stopped.
        System.clearProperty("tracking.server");
        server.stop();
    }

    /** Idles the main looper until done holds, for at most 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs the main looper's queued tasks and then sleeps 50 ms so that other
        // threads can progress. 100 passes give the 5 s bound, and the loop exits as soon as done
        // holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails here instead of letting the caller
        // assert on partial data.
        assertTrue(done.getAsBoolean());
    }

    /** START from YGPS, the service runs, three fixes 0.001 degrees apart. */
    private void startRun() {
        ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        // In Robolectric the click only records the service intent; getNextStartedService hands it
        // over so that the test itself can create the service and deliver startCommand (flags 0,
        // startId 1).
        ygps.findViewById(R.id.MAIN_START_BUTTON).performClick();
        service = Robolectric.buildService(GPSTracker.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Latitude is 40 + i/1000, giving 40.0, 40.001 and 40.002, with times 10 s apart. The
        // looper is idled after each location so its delivery runs before the next one.
        for (int i = 0; i < 3; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(40 + i / 1000.0);
            l.setLongitude(-3.7);
            l.setAccuracy(3f);
            l.setTime(1700000000000L + i * 10000L);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void savingAStoppedRunSendsItsJsonToRunkeeperAndItsGpxToStrava() throws Exception {
        // Both tokens are stored before the run starts; the assertions then expect "Bearer rk" and
        // "Bearer st" in the two uploads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getSharedPreferences("Runkeeper", 0).edit().putString("access_token", "rk").commit();
        app.getSharedPreferences("Strava", 0).edit().putString("access_token", "st").commit();
        startRun();
        // A second press of the same button stops the run. Destroying the service and idling then
        // leave the save dialog as the latest dialog, and its positive button saves.
        ygps.findViewById(R.id.MAIN_START_BUTTON).performClick();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both endpoints are awaited in one condition, so the test does not depend on which upload
        // lands first.
        await(() -> server.received("/fitnessActivities").size() == 1
                && server.received("/api/v3/uploads").size() == 1);
        Map<String, String> run = server.received("/fitnessActivities").get(0);
        assertEquals("Bearer rk", run.get("Authorization"));
        assertEquals("application/vnd.com.runkeeper.NewFitnessActivity+json", run.get("Content-Type"));
        JSONObject json = new JSONObject(run.get("body"));
        assertEquals("Running", json.getString("type"));
        // Path entry 2 is the third location, 40 + 2/1000 = 40.002; the 1e-9 delta absorbs double
        // rounding.
        assertEquals(40.002, json.getJSONArray("path").getJSONObject(2).getDouble("latitude"), 1e-9);
        Map<String, String> upload = server.received("/api/v3/uploads").get(0);
        assertEquals("Bearer st", upload.get("Authorization"));
        assertEquals("Run", upload.get("activity_type"));
        // The GPX text is the failure message, so a missing point shows the whole file.
        assertTrue(upload.get("file"), upload.get("file").contains("lat=\"40.002\""));
    }

    @Test
    public void savingWithoutMountedStorageStillSendsTheGpxToStrava() throws Exception {
        // No tokens are stored in this test and storage is unmounted, yet exactly one Strava
        // upload must still arrive with the third point in its GPX.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        startRun();
        ygps.findViewById(R.id.MAIN_START_BUTTON).performClick();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> server.received("/api/v3/uploads").size() == 1);
        assertTrue(server.received("/api/v3/uploads").get(0).get("file").contains("lat=\"40.002\""));
    }

    @Test
    public void serviceStartRenewsAnExpiredStravaToken() throws Exception {
        SharedPreferences strava = app.getSharedPreferences("Strava", 0);
        // expires_in holds an epoch time in milliseconds set 1 s in the past, so the stored token
        // counts as expired when the service starts.
        strava.edit().putString("refresh_token", "old")
                .putString("expires_in", String.valueOf(System.currentTimeMillis() - 1000)).commit();
        startRun();
        // access_token starts out absent (read as ""), so the wait ends only once the refreshed
        // token has been written.
        await(() -> !strava.getString("access_token", "").equals(""));
        Map<String, String> grant = server.received("/oauth/token").get(0);
        assertEquals("refresh_token", grant.get("grant_type"));
        assertEquals("old", grant.get("refresh_token"));
        JSONObject answer = new JSONObject(grant.get("answer"));
        assertEquals(answer.getString("access_token"), strava.getString("access_token", ""));
        assertEquals(answer.getString("refresh_token"), strava.getString("refresh_token", ""));
        // The server answers expires_at in seconds, and the app stores it times 1000 as a string,
        // so an answer of 1700 would be stored as "1700000".
        assertEquals(String.valueOf(answer.getLong("expires_at") * 1000), strava.getString("expires_in", ""));
    }

    @Test
    public void liveTrackingPostsTheStartAndEachFixToTheSiteTheAddressFileNames() throws Exception {
        // A user name and tracking=true in the default preferences turn on live posts to set2.php.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user", "ana").putBoolean("tracking", true).commit();
        startRun();
        // Four posts: one for the start and one for each of the three locations.
        await(() -> server.received("/set2.php").size() == 4);
        // The /uc answer is the site address the posts go to, here the server's own base plus "/".
        assertEquals(server.base() + "/", server.received("/uc").get(0).get("answer"));
        TreeSet<String> lats = new TreeSet<>();
        for (Map<String, String> post : server.received("/set2.php")) {
            assertEquals("ana", post.get("user"));
            // The start post has no lat, and String.valueOf turns that null into "null". The
            // TreeSet then sorts as strings, so "null" ends up after "40.002".
            lats.add(String.valueOf(post.get("lat")));
        }
        assertEquals("[40.0, 40.001, 40.002, null]", lats.toString());
        // A missing address file gives null, and the default site stays.
        assertNull(new NetworkTask().fetchAddress(server.base() + "/nofile"));
    }
}
