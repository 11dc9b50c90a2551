/*
 * Drives the run list screen, MainActivity, which is reached from YGPS's "all runs" menu item. The
 * runs either go straight into DataProvider's message table or are imported from GPX files written
 * into the app's external files directory. store writes one table row per point, and gpx writes a
 * four-point track file. rows binds every adapter position into a fresh view holder to read back
 * what each row would show. The tests check GPX import and its errors, the first page of ten runs
 * with banner rows, date ordering, and the retry row shown for an empty store; idle must follow
 * any action whose results come through the main looper.
 */
package com.dranono.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.tracking.R;
import com.galronor.tracking.YGPS;
import com.galronor.tracking.feedback.DataProvider;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllRunsTest {

    @Before
    public void setUp() {
        // background parts run at once; their results wait for the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void twoGpxFilesPickedInTheChooserBecomeTwoRuns() throws Exception {
        MainActivity list = openAllRuns();
        File root = list.getExternalFilesDir(null);
        // 0.005 degrees of latitude = 555.97 m; the first point of a file only sets its start
        gpx(new File(root, "a.gpx"), "2024-03-01T10:0", 0.005, 150);
        // b.gpx is dated a day after a.gpx and steps twice as far, so it lists first. Two steps of
        // 0.01 degrees make 2 × 1111.9 m = 2.22 km, against 2 × 555.97 m = 1.11 km for a.gpx. Four
        // points a minute apart give 0:03:00 for both.
        gpx(new File(root, "b.gpx"), "2024-03-02T10:1", 0.01, 0);
        importAandB(list);

        // After an import the list closes itself and starts a new MainActivity, so the rows are
        // read from the screen built from that Intent.
        assertTrue(list.isFinishing());
        Intent reload = shadowOf(list).getNextStartedActivity();
        List<String> rows = rows(Robolectric.buildActivity(MainActivity.class, reload).setup().get());
        // Cuts off the date label after the last '|', keeping only the distance and the
        // duration-and-calories text.
        rows.replaceAll(row -> row.substring(0, row.lastIndexOf('|')));
        assertEquals(Arrays.asList("2.22 km|0:03:00 duration 161 kcal", "1.11 km|0:03:00 duration 80 kcal"), rows);
        // Six rows come back for eight written points, in insertion order. a.gpx's rates 150 to
        // 153 appear only from 151 on, and b.gpx, written with hr 0, has no rate in any row.
        assertEquals("[151, 152, 153, null, null, null]", heartRates());
    }

    @Test
    public void gpxWithoutTrackIsReportedAndOneWithoutTimesIsDatedToday() throws Exception {
        MainActivity list = openAllRuns();
        File root = list.getExternalFilesDir(null);
        // A GPX root with no track at all is rejected with the "Wrong file" toast, while b.gpx is
        // still imported.
        Files.write(new File(root, "a.gpx").toPath(), "<gpx version=\"1.1\" creator=\"t\"/>".getBytes());
        gpx(new File(root, "b.gpx"), null, 0.005, 0);
        importAandB(list);

        assertTrue(ShadowToast.showedToast("Wrong file"));
        List<String> rows = rows(Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get());
        assertEquals(1, rows.size());
        // Only the year is checked: the label must contain today's "-yyyy", so the file without
        // times is dated on the day of the import.
        assertTrue(rows.get(0).contains(new SimpleDateFormat("-yyyy").format(new Date())));
    }

    @Test
    public void listShowsTenRunsWithBannersAndScrollingToTheEndLoadsTheRest() throws Exception {
        // Twelve runs with two rows each, 120 s apart. 120 / 60 × 0.005 = 0.01 degrees north,
        // shown as 1.11 km, 0:02:00 and 80 kcal.
        for (int id = 1; id <= 12; id++) {
            // past midnight: labelled as a night run
            store(id, String.format("2024-03-%02d 00:30:00", id), 0, 0, 120, 0);
        }
        MainActivity list = openAllRuns();
        List<String> rows = rows(list);
        // The first load binds 14 rows with a banner at position 3, and the newest run, 12 March,
        // comes first.
        assertEquals(14, rows.size());
        assertEquals("ad", rows.get(3));
        assertTrue(rows.get(0).startsWith("1.11 km|0:02:00 duration 80 kcal|12-Mar-2024\t"));
        assertTrue(rows.get(0).endsWith(" Night Run"));

        RecyclerView recycler = list.findViewById(R.id.mRecyclerView);
        // Scrolling far past the end makes the list load the remaining runs. idle's five seconds
        // let both the smooth scroll and the load finish.
        recycler.smoothScrollBy(0, 100000);
        idle();
        rows = rows(list);
        // The load adds two rows, and the oldest run, 1 March, is now last.
        assertEquals(16, rows.size());
        assertTrue(rows.get(15).startsWith("1.11 km|0:02:00 duration 80 kcal|01-Mar-2024\t"));
        assertTrue(rows.get(15).endsWith(" Night Run"));
    }

    @Test
    public void runImportedAfterNewerOnesIsReachedByScrolling() throws Exception {
        for (int id = 1; id <= 10; id++) {
            // Ten runs of one 60 s step each: 1 × 0.005 degrees, shown as 0.55 km.
            store(id, String.format("2024-03-%02d 10:00:00", id), 0, 0, 60, 0);
        }
        // Run 11 is stored last but dated before all the others, so it sorts to the end and is
        // only bound after the scroll.
        store(11, "2024-02-01 10:00:00", 0, 0, 60, 0);
        MainActivity list = openAllRuns();
        ((RecyclerView) list.findViewById(R.id.mRecyclerView)).smoothScrollBy(0, 100000);
        idle();
        assertEquals(11, rows(list).stream().filter(row -> row.startsWith("0.55 km")).count());
    }

    @Test
    public void emptyStoreOffersRetryThatReloads() throws Exception {
        MainActivity list = openAllRuns();
        assertEquals(Arrays.asList("retry"), rows(list));

        store(1, "2024-03-01 10:00:00", 0, 0, 60, 0);
        // Retry reloads from the store, which now holds one run: 0.55 km over 0:01:00 with 40
        // kcal.
        list.findViewById(R.id.btn_retry).performClick();
        idle();
        List<String> rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("0.55 km|0:01:00 duration 40 kcal|01-Mar-2024"));
    }

    /** YGPS, then its menu's "all runs". */
    public static MainActivity openAllRuns() {
        YGPS ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        shadowOf(ygps).clickMenuItem(R.id.all);
        // The Intent the menu item started is used to build the list screen, and idle lets its
        // first load bind rows.
        MainActivity list = Robolectric.buildActivity(MainActivity.class,
                shadowOf(ygps).getNextStartedActivity()).setup().get();
        idle();
        return list;
    }

    /** The menu's import: a.gpx and b.gpx picked in the chooser, then OK. */
    private static void importAandB(MainActivity list) {
        shadowOf(list).clickMenuItem(R.id.smsfromcsv);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView files = (ListView) shadowOf(chooser).getView();
        // Positions 1 and 2 of the chooser list are taken as a.gpx and b.gpx. The positive button
        // starts the import, and idle waits for it.
        shadowOf(files).performItemClick(1);
        shadowOf(files).performItemClick(2);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void idle() {
        // idleFor moves the looper clock five seconds forward and runs everything due by then, so
        // delayed posts such as smooth-scroll steps also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Stores run id from "at" on: one row per (seconds, heart rate) pair, going north 0.005 degrees a minute. */
    public static void store(int id, String at, int... secondsAndHeartRate) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long start = format.parse(at).getTime();
        for (int i = 0; i < secondsAndHeartRate.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("userid", String.valueOf(id));
            // Integer division counts only whole minutes, so 90 s moves 1 × 0.005 degrees, the
            // same as 60 s.
            values.put("lat", String.valueOf(40 + secondsAndHeartRate[i] / 60 * 0.005));
            values.put("lng", "-8.0");
            // i steps by two, so i / 2 is the pair index, giving altitudes 100.5, 101.5 and so on.
            values.put("altitude", String.valueOf(100.5 + i / 2));
            values.put("time", String.valueOf(secondsAndHeartRate[i]));
            values.put("at", format.format(new Date(start + secondsAndHeartRate[i] * 1000L)));
            // A heart rate of 0 leaves the column out of the row.
            if (secondsAndHeartRate[i + 1] > 0) {
                values.put("heart_rate", String.valueOf(secondsAndHeartRate[i + 1]));
            }
            RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
        }
    }

    /** Each row as bound: "distance|duration and calories|date label", "ad" or "retry". */
    @SuppressWarnings("unchecked")
    static List<String> rows(MainActivity list) {
        RecyclerView recycler = list.findViewById(R.id.mRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so every item is read,
            // including those never laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            if (row.findViewById(R.id.sport_name) != null) {
                rows.add(text(row, R.id.sport_name) + "|" + text(row, R.id.sport_description) + "|" + text(row, R.id.sport_price));
            } else if (((ViewGroup) row).getChildAt(0) instanceof AdView) {
                rows.add("ad");
            } else if (row.findViewById(R.id.btn_retry) != null) {
                rows.add("retry");
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Writes four points a minute apart (no times if minutePrefix is null), step degrees apart, with Garmin heart rates from hr on (0: none). */
    private static void gpx(File file, String minutePrefix, double step, int hr) throws Exception {
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"><trk><trkseg>");
        for (int i = 0; i < 4; i++) {
            gpx.append("<trkpt lat=\"").append(41 + i * step).append("\" lon=\"-8\"><ele>10</ele>");
            if (minutePrefix != null) {
                // The prefix ends one digit short of the minutes: "2024-03-01T10:0" plus i gives
                // 10:00 through 10:03.
                gpx.append("<time>").append(minutePrefix).append(i).append(":00Z</time>");
            }
            if (hr > 0) {
                // Rates climb by one per point: hr 150 writes 150, 151, 152 and 153.
                gpx.append("<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>").append(hr + i)
                        .append("</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>");
            }
            gpx.append("</trkpt>");
        }
        Files.write(file.toPath(), gpx.append("</trkseg></trk></gpx>").toString().getBytes());
    }

    private static String heartRates() {
        List<String> rates = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
        while (c.moveToNext()) {
            // getString gives null for a row stored without heart_rate, and that prints as "null".
            rates.add(c.getString(c.getColumnIndex("heart_rate")));
        }
        return rates.toString();
    }
}
