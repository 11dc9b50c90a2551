/*
 * Tests TrackListActivity, the detail screen for one stored run, reached the way a user would: by
 * tapping a row in the all-runs list from AllRunsTest's helpers. Before each test, AsyncTasks run
 * at once, runs 1 and 2 are stored, the top row is tapped, the started intent is built into the
 * detail activity and its GoogleMap is captured. The tests check the route drawn on the map, a GPX
 * export round trip including overwrite and write failure, deletion, and live redraws driven by
 * the tracker's local broadcast, which stop once the screen is destroyed.
 */
package com.stock.trackportfolios;

import static com.dranono.recyclerview.AllRunsTest.idle;
import static com.dranono.recyclerview.AllRunsTest.openAllRuns;
import static com.dranono.recyclerview.AllRunsTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranono.recyclerview.MainActivity;
import com.galronor.tracking.R;
import com.galronor.tracking.feedback.DataProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.Waypoint;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RunDetailTest {
    /**
     * Latitude steps of 0.005 degrees; these are the points the store calls for run 1 are expected
     * to produce.
     */
    private final List<LatLng> route = Arrays.asList(new LatLng(40, -8), new LatLng(40.005, -8), new LatLng(40.01, -8));
    private ActivityController<TrackListActivity> controller;
    private TrackListActivity detail;
    private GoogleMap map;

    @Before
    public void openNewestRun() throws Exception {
        // The AsyncTasks' background work runs at once on the calling thread, so only their
        // looper-posted results need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The arguments after the date alternate between seconds from the start and heart rate, as
        // the export's expected points show. Run 1 therefore has three points (120, 130 and 140
        // bpm) and run 2 has two.
        store(1, "2024-03-01 10:00:00", 0, 120, 60, 130, 120, 140);
        store(2, "2024-02-01 10:00:00", 0, 0, 60, 0);
        MainActivity list = openAllRuns();
        ((RecyclerView) list.findViewById(R.id.mRecyclerView)).getChildAt(0).performClick();
        // Row 0 is run 1, the later-dated run; the started intent carries it to the detail screen.
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(TrackListActivity.class, intent).setup();
        detail = controller.get();
        // The loads must finish before the map is requested. The tests read map directly, so its
        // callback is expected to have run by the time they start.
        idle();
        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
    }

    @Test
    public void tappedRunShowsItsRouteOnTheMap() {
        assertTrue(text(R.id.at).startsWith("01-Mar-2024   "));
        // 0.01 degrees of latitude is about 1.11 km, and the points span 0 to 120 s.
        assertEquals("1.11 km 0:02:00 duration 80 kcal", text(R.id.durationdisp));
        assertEquals(route, map.getPolylines().get(0).getPoints());
        assertEquals(route.get(0), map.getMarkers().get(0).getPosition());
        // The markers sit at the first and the last route point, in that order.
        assertEquals(route.get(2), map.getMarkers().get(1).getPosition());
    }

    @Test
    public void exportWritesGpxThatParsesBackToTheSamePoints() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(detail).clickMenuItem(R.id.exportgpx);
        idle();
        // The exported file's name ends in "_1.gpx", the run's id; files[0] assumes one match.
        File[] files = detail.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith("_1.gpx"));
        GPXParser parser = new GPXParser();
        HeartrateExtensionParser hr = new HeartrateExtensionParser();
        parser.addExtensionParser(hr);
        List<String> points = new ArrayList<>();
        // Each point is flattened to lat,lon,ele,HH:mm:ss,heart rate, with the heart rate read
        // through the registered extension parser. The time is formatted in the default time zone.
        for (Waypoint p : parser.parseGPX(new FileInputStream(files[0])).getTracks().iterator().next().getTrackPoints()) {
            points.add(p.getLatitude() + "," + p.getLongitude() + "," + p.getElevation() + ","
                    + new SimpleDateFormat("HH:mm:ss").format(p.getTime()) + "," + p.getExtensionData(hr.getId()));
        }
        // Elevations 100.5, 101.5 and 102.5 and times one minute apart are expected to come back
        // unchanged from the stored rows.
        assertEquals(Arrays.asList("40.0,-8.0,100.5,10:00:00,120", "40.005,-8.0,101.5,10:01:00,130",
                "40.01,-8.0,102.5,10:02:00,140"), points);

        // a second export asks before overwriting; a file that can't be written is reported, not saved
        shadowOf(detail).clickMenuItem(R.id.exportgpx);
        // Exporting again while the file exists asks with file_already_exists instead of
        // overwriting.
        assertEquals(detail.getString(R.string.file_already_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The file is replaced with a directory of the same name, so the confirmed overwrite
        // cannot open it for writing.
        assertTrue(files[0].delete() && files[0].mkdir());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // error_file formatted with "" gives the message's fixed prefix, whatever detail follows.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(detail.getString(R.string.error_file, "")));
    }

    @Test
    public void deleteRemovesOnlyThisRunAndGoesBackToStatistics() {
        shadowOf(detail).clickMenuItem(R.id.delactivity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Run 1's three rows are gone while run 2 keeps both of its rows, and the screen moves on
        // to StatisticUI.
        assertEquals(0, count("1"));
        assertEquals(2, count("2"));
        assertEquals(StatisticUI.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackerBroadcastForThisRunRedrawsTheRoute() throws Exception {
        // Adds a fourth point to run 1, 180 s in at 150 bpm, before any broadcast announces it.
        store(1, "2024-03-01 10:03:00", 180, 150);
        // A broadcast naming run 2 must leave run 1's route at three points.
        broadcast(2);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());

        broadcast(1);
        // The broadcast for run 1 reloads it: the end marker moves to the new point, the polyline
        // grows to 4 points and the text switches to the live form.
        assertEquals(new LatLng(40.015, -8), map.getMarkers().get(1).getPosition());
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals("Live Running 1.66 km Duration 0:03:00", text(R.id.durationdisp));

        // a closed screen no longer follows
        controller.pause().stop().destroy();
        store(1, "2024-03-01 10:04:00", 240, 150);
        broadcast(1);
        assertEquals("Live Running 1.66 km Duration 0:03:00", text(R.id.durationdisp));
    }

    private void broadcast(int uuid) {
        // The code extra -1 and the run's "UUID" go out in the same form the tracker's message
        // uses, and idle() lets the receiver run before any assertion.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.example.android.mocklocation.ACTION_SERVICE_MESSAGE")
                        .putExtra("com.example.android.mocklocation.KEY_EXTRA_CODE1", -1).putExtra("UUID", uuid));
        idle();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int count(String run) {
        // Counts the stored rows of one run by appending its id to the messages URI; the cursor is
        // closed by try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, run), null, null, null, null)) {
            return c.getCount();
        }
    }
}
