/*
 * Tests StatisticUI, opened from YGPS's statistics menu item, against three runs stored in
 * DataProvider. Two of the runs fall in the current year and one in the year before, with the year
 * computed at run time. shown flattens every row of the screen's RecyclerView into text, so the
 * assertions compare the totals, the distance splits and the day, month and year lines in one
 * string. Other tests check that loader results reach the list only through the main looper, and
 * that GPX files picked in FileChooser are imported. After an import, the screen starts itself
 * again with the new totals.
 */
package com.stock.trackportfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galronor.tracking.R;
import com.galronor.tracking.YGPS;
import com.galronor.tracking.feedback.DataProvider;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * The last two digits of the year, as used in the month labels.
     */
    private final String yy = String.valueOf(year).substring(2);

    @Before
    public void storeRuns() throws Exception {
        // the AsyncTasks run their background part at once; their results wait for the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 0.005 degrees of latitude = 555.97 m between points
        run(1, year + "-02-15 08:00:00", 0, 150, 300, 450, 600);
        // Run 1 has 4 legs in 600 s (2.22 km), run 2 has 3 legs in 360 s (1.67 km) and run 3 has 2
        // legs in 400 s (1.11 km).
        run(2, year + "-11-20 18:00:00", 0, 120, 240, 360);
        run(3, (year - 1) + "-06-10 07:00:00", 0, 200, 400);
    }

    @Test
    public void statisticsShowTotalsSplitsAndGraphs() {
        // 600 + 360 + 400 = 1360 s = 0:22:40. The distance is 2.22 + 1.67 + 1.11 = 5.00 km, and
        // the current year shows 2.22 + 1.67 = 3.89 km.
        assertEquals("Time: 0:22:40\nDistance: 5.00 km\nAvg speed (km/h): 13.34\n"
                + "1 km: 0:04:00\n5 km: 0:00:00\n10 km: 0:00:00\n21 km: 0:00:00\n42 km: 0:00:00\n"
                + "10. Jun: 1.11 km\n15. Fev: 2.22 km\n20. Nov: 1.67 km\n"
                + "Fev'" + yy + ": 2.22 km\nNov'" + yy + ": 1.67 km\n"
                + (year - 1) + ": 1.11 km\n" + year + ": 3.89 km\n", shown(openStatistics()));
    }

    @Test
    public void statisticsReachTheListOnlyOnTheMainThread() throws Exception {
        YGPS ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        shadowOf(ygps).clickMenuItem(R.id.statistic);
        // the loader's background part runs on a worker thread once the screen is laid out
        List<Runnable> background = new ArrayList<>();
        // From here on, background parts are queued instead of run, so the test decides which
        // thread runs them.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        StatisticUI ui = Robolectric.buildActivity(StatisticUI.class, shadowOf(ygps).getNextStartedActivity()).setup().get();
        Thread worker = new Thread(() -> background.forEach(Runnable::run));
        worker.start();
        // join ensures all background work has finished. The adapter is still empty afterwards,
        // which shows that results wait for the main looper.
        worker.join();
        assertEquals(0, ((RecyclerView) ui.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(ui).startsWith("Time: 0:22:40\n"));
    }

    @Test
    public void importedGpxWithoutTimesIsDatedToday() throws Exception {
        StatisticUI ui = openStatistics();
        write(new File(ui.getExternalFilesDir(null), "run.gpx"), "<gpx version=\"1.1\" creator=\"t\"><trk><trkseg><trkpt lat=\"41\" lon=\"-8\"/>"
                + "<trkpt lat=\"41.005\" lon=\"-8\"/><trkpt lat=\"41.01\" lon=\"-8\"/></trkseg></trk></gpx>");
        shadowOf(ui).clickMenuItem(R.id.smsfromcsv);
        pick(ui, "run.gpx");
        shadowOf(Looper.getMainLooper()).idle();
        // The import ends by starting StatisticUI again; the new instance shows the updated
        // totals.
        String shown = shown(start(shadowOf(ui).getNextStartedActivity()));
        assertTrue(shown, shown.contains("Distance: 5.55 km\n") && shown.contains(year + ": 4.45 km\n"));
    }

    @Test
    public void importRefusesNonGpxAndAddsPickedGpxRun() throws Exception {
        StatisticUI ui = openStatistics();
        File files = ui.getExternalFilesDir(null);
        write(new File(files, "notes.txt"), "not a track");
        File folder = new File(files, "gpx");
        folder.mkdirs();
        // Four points 0.005 degrees apart, one minute apart, in the previous year.
        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>");
        for (int i = 0; i < 4; i++) {
            gpx.append("<trkpt lat=\"").append(41 + i * 0.005).append("\" lon=\"-8\"><ele>10</ele><time>")
                    .append(year - 1).append("-03-01T10:0").append(i).append(":00Z</time></trkpt>");
        }
        write(new File(folder, "run.gpx"), gpx.append("</trkseg></trk></gpx>").toString());
        shadowOf(ui).clickMenuItem(R.id.smsfromcsv);

        // A non-GPX pick shows a toast and returns nothing.
        pick(ui, "notes.txt");
        assertEquals("File not supported", ShadowToast.getTextOfLatestToast());

        // Tapping "gpx/" enters the folder, and "run.gpx" is then picked inside it.
        pick(ui, "gpx/", "run.gpx");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ui.isFinishing());
        Intent restart = shadowOf(ui).getNextStartedActivity();
        assertEquals(StatisticUI.class.getName(), restart.getComponent().getClassName());
        // the imported run's first point only sets its start: 2 legs over 120 s are added
        assertTrue(shown(start(restart)).startsWith("Time: 0:24:40\nDistance: 6.11 km\n"));
    }

    private StatisticUI openStatistics() {
        YGPS ygps = Robolectric.buildActivity(YGPS.class).setup().get();
        shadowOf(ygps).clickMenuItem(R.id.statistic);
        return start(shadowOf(ygps).getNextStartedActivity());
    }

    private StatisticUI start(Intent intent) {
        StatisticUI ui = Robolectric.buildActivity(StatisticUI.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ui;
    }

    /** Presses the import button, taps the given rows in FileChooser, and hands its result back. */
    private void pick(StatisticUI ui, String... rows) {
        ((ViewGroup) ui.findViewById(R.id.editText).getParent()).getChildAt(1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(ui).getNextStartedActivityForResult();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, asked.intent).setup().get();
        ListView list = chooser.findViewById(R.id.filechooser_list);
        for (String row : rows) {
            int position = 0;
            // The search goes by the row's text, so each name must be one of the chooser's rows.
            while (!row.equals(list.getAdapter().getItem(position))) {
                position++;
            }
            shadowOf(list).performItemClick(position);
        }
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are delivered to the statistics screen as its
        // activity result.
        shadowOf(ui).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The text of every row of the statistics list, as its adapter binds them. */
    @SuppressWarnings("unchecked")
    private static String shown(StatisticUI ui) {
        RecyclerView list = ui.findViewById(R.id.my_recycler_view);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position by hand, so rows off screen are
            // read as well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts(holder.itemView, text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // A depth-first walk that appends one line per TextView, in child order.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static void run(int id, String at, int... times) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The "at" of each point is the start plus times[i] seconds, and "time" stores the raw
        // offset.
        long start = format.parse(at).getTime();
        for (int i = 0; i < times.length; i++) {
            ContentValues values = new ContentValues();
            values.put("userid", String.valueOf(id));
            // Latitude rises 0.005 degrees per point, starting at 40.
            values.put("lat", String.valueOf(40 + i * 0.005));
            values.put("lng", "-8");
            values.put("altitude", "100");
            values.put("time", String.valueOf(times[i]));
            values.put("at", format.format(new Date(start + times[i] * 1000L)));
            RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, values);
        }
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }
}
