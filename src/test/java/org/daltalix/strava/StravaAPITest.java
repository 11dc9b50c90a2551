/*
 * Calls StravaAPI's static methods directly against a local server whose base address is set in
 * tracking.server for each test. A one-point GPX is written to a temp file to upload. The first
 * test chains the calls, using the activity id from the server's upload answer for later lookups.
 * The second checks the value each call gives on failure: 0 for ids, "" for uploads and null for a
 * GET, both while the server runs and after it has been stopped.
 */
package org.daltalix.strava;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StravaAPITest {
    private static final String GPX = "<gpx><trk><trkseg><trkpt lat=\"40.0\" lon=\"-3.7\"/></trkseg></trk></gpx>";
    private StandInServer server;
    private File gpx;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        System.setProperty("tracking.server", server.base());
        gpx = File.createTempFile("run", ".gpx");
        Files.write(gpx.toPath(), GPX.getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        System.clearProperty("tracking.server");
        server.stop();
    }

    @Test
    public void eachCallAnswersFromWhatTheServerHolds() throws Exception {
        // "Cycling" goes out as activity_type "Ride" with data_type "gpx", and the server's
        // processing status comes back as the result.
        assertEquals("Your activity is still being processed.", StravaAPI.uploadActivity("st", gpx.getPath(), "Cycling"));
        Map<String, String> upload = server.received("/api/v3/uploads").get(0);
        assertEquals("Ride", upload.get("activity_type"));
        assertEquals("gpx", upload.get("data_type"));
        assertEquals(GPX, upload.get("file"));
        long id = new JSONObject(upload.get("answer")).getLong("id");
        assertEquals(id, StravaAPI.getActivity("st", id));
        // The athlete id depends on the token sent, so "st" and "another" give different ids.
        assertEquals(1, StravaAPI.getCurrentAthleteID("st"));
        assertEquals(2, StravaAPI.getCurrentAthleteID("another"));
        assertEquals("Ride", StravaAPI.httpGetRequest(server.base() + "/api/v3/activities/" + id, "st").getString("type"));
        // uploadruntracker posts the activity type to set.php and returns the server's text.
        assertEquals("ok", StravaAPI.uploadruntracker("Walking"));
        assertEquals("Walking", server.received("/set.php").get(0).get("activity_type"));
    }

    @Test
    public void failedCallsGiveTheFailureValues() {
        // An id the server does not hold gives 0.
        assertEquals(0, StravaAPI.getActivity("st", 99));
        // An empty token goes without Authorization: Strava refuses, the answer has no id.
        assertEquals(0, StravaAPI.getCurrentAthleteID(""));
        assertFalse(server.received("/api/v3/athlete").get(0).containsKey("Authorization"));
        // Once the server is stopped, every call returns its failure value instead of throwing.
        server.stop();
        assertEquals("", StravaAPI.uploadActivity("st", gpx.getPath(), "Running"));
        assertEquals("", StravaAPI.uploadruntracker("Running"));
        assertNull(StravaAPI.httpGetRequest(server.base() + "/api/v3/athlete", "st"));
        assertEquals(0, StravaAPI.getCurrentAthleteID("st"));
        assertEquals(0, StravaAPI.getActivity("st", 1000));
    }
}
