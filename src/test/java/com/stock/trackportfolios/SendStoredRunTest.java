/*
 * Sends a run that is already stored, from its detail screen. Three rows with userid "7" are
 * inserted through DataProvider, TrackListActivity is opened for them, and the Runkeeper and
 * Strava menu items are confirmed in turn. The assertions then check the JSON and the GPX that the
 * local server recorded. As in the other network tests, tracking.server holds the address of a
 * server created per test and is cleared afterwards.
 */
package com.stock.trackportfolios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.galronor.tracking.R;
import com.galronor.tracking.feedback.DataProvider;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendStoredRunTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        System.setProperty("tracking.server", server.base());
    }

    @After
    public void tearDown() {
        System.clearProperty("tracking.server");
        server.stop();
    }

    @Test
    public void sendItemsPostTheStoredRunToRunkeeperAndItsGpxToStrava() throws Exception {
        // AsyncTasks run on the calling thread, so the Runkeeper post has been recorded once the
        // looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = ApplicationProvider.getApplicationContext();
        app.getSharedPreferences("Runkeeper", 0).edit().putString("access_token", "rk").commit();
        app.getSharedPreferences("Strava", 0).edit().putString("access_token", "st").commit();
        // Rows are at latitudes 40, 40.001 and 40.002, at 0, 10 and 20 s; "10:00:" + i + "0" gives
        // the seconds 00, 10 and 20.
        for (int i = 0; i < 3; i++) {
            ContentValues row = new ContentValues();
            row.put("userid", "7");
            row.put("lat", String.valueOf(40 + i / 1000.0));
            row.put("lng", "-8.0");
            row.put("altitude", "100");
            row.put("time", String.valueOf(i * 10));
            row.put("at", "2024-05-01 10:00:" + i + "0");
            row.put("heart_rate", "150");
            app.getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, row);
        }
        // The extras name the run id, its start time and its 20 s duration, matching the stored
        // rows.
        Intent open = new Intent(app, TrackListActivity.class).putExtra("track_id", "7")
                .putExtra("timeTracks", "2024-05-01 10:00:00").putExtra("durationTracks", "0:00:20");
        TrackListActivity detail = Robolectric.buildActivity(TrackListActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(detail).clickMenuItem(R.id.sendactivitytorunkeeper);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> run = server.received("/fitnessActivities").get(0);
        assertEquals("Bearer rk", run.get("Authorization"));
        JSONObject json = new JSONObject(run.get("body"));
        assertEquals("Running", json.getString("type"));
        // The test pins 5 path entries built from 3 stored rows, while heart_rate keeps exactly
        // one entry per row.
        assertEquals(5, json.getJSONArray("path").length());
        assertEquals(3, json.getJSONArray("heart_rate").length());

        shadowOf(detail).clickMenuItem(R.id.sendactivitytostrava);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the Runkeeper post, the Strava upload is polled for up to 5 s (100 × 50 ms)
        // before it is read.
        for (int i = 0; i < 100 && server.received("/api/v3/uploads").isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map<String, String> upload = server.received("/api/v3/uploads").get(0);
        assertEquals("Bearer st", upload.get("Authorization"));
        assertEquals("Run", upload.get("activity_type"));
        // split gives one more piece than there are "<trkpt" tags, so 3 points give 4 pieces,
        // hence the minus 1.
        assertEquals(3, upload.get("file").split("<trkpt").length - 1);
        assertTrue(upload.get("file").contains("<gpxtpx:hr>150</gpxtpx:hr>"));
    }
}
