/*
 * Shows running statistics computed from track points stored in a content provider, and imports
 * GPX files into that provider. onCreate sets the distance unit, attaches a RecyclerView to the
 * shared items list and starts LoadSchedules. On a background thread, LoadSchedules walks each
 * stored track's points, sums haversine distances, finds best split times, and builds per-track,
 * monthly and yearly totals before handing the list to the main thread. Importing goes from the
 * file chooser through onActivityResult to importGpx, which inserts the first track's waypoints
 * under a new userid and restarts the activity so the statistics reload. The progress dialog,
 * waypoint iterator and point count are fields set by one method and read by the AsyncTask it
 * starts.
 */
package com.stock.trackportfolios;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranono.recyclerview.MainActivity;
import com.dranono.recyclerview.utils.DividerItemDecoration;
import com.galronor.tracking.Common;
import com.galronor.tracking.NetworkUtil;
import com.galronor.tracking.R;
import com.galronor.tracking.SettingsActivity;
import com.galronor.tracking.feedback.DataProvider;
import com.galronor.tracking.heart_rate_monitor.HeartRateMonitor;
import com.stock.trackportfolios.recyvew.ComplexRecyclerViewAdapter;
import com.stock.trackportfolios.recyvew.RecyclerItemClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xml.sax.SAXException;

public class StatisticUI extends AppCompatActivity {

    /**
     * Assigned in onCreate and used by both background tasks, for the statistics queries and for
     * the import inserts.
     */
    ContentResolver cr = null;
    /**
     * Backing list of the adapter, holding "ads" strings, record objects and services entries; it
     * is only filled in onPostExecute on the main thread, right before the adapter is notified.
     */
    LinkedList<Object> items;
    ComplexRecyclerViewAdapter adapter;
    ArrayList<HashMap<String, String>> albumsList;
    ListView ltview;
    /**
     * Application context, used for the adapter, toasts and intents.
     */
    Context mContext;

    /**
     * Shared by LoadSchedules and importGpx; each creates a fresh dialog in onPreExecute before
     * using it, while importGpxQuietly never touches it.
     */
    private ProgressDialog pDialog;
    /**
     * Set by the import methods just before their task starts and consumed once by that task's
     * doInBackground, so it holds the remaining waypoints of the chosen track.
     */
    Iterator<Waypoint> wp = null;

    @BindView(R.id.my_recycler_view)
    RecyclerView recyclerView;

    private AsyncTask<Void, Integer, Integer> mimportTask;
    /**
     * Waypoint count of the imported track, used as the divisor for the progress percentage.
     */
    int count = 0;
    /**
     * Assigned only when the smsfromcsv menu item swaps in that layout; onActivityResult writes
     * the chosen file name into it.
     */
    private EditText edittext;
    /**
     * Request code that ties the FileChooser launch in getfileCSVSMS to the matching branch of
     * onActivityResult.
     */
    private static final int REQUEST_CSV = 2;
    private static final String TAG = "StatisticUI";
    /**
     * Mean Earth radius in meters, so haversineGreatCircleDistance returns meters.
     */
    static final Double EARTH_RADIUS = 6371000.0;

    /**
     * Full path built in onActivityResult as GetPath + "/" + GetFileName, read by both import
     * methods.
     */
    String gpxFile = "";
    /**
     * Static, so it is shared by every instance and keeps its last value; it starts at 0, and
     * until setConversionUnits runs every converted distance comes out as 0.
     */
    private static float _distanceConversion = 0; // Used to convert distance from meters

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services_main);
        // If reading or parsing the unit setting throws, the exception is only logged and the
        // conversion factor keeps its previous value.
        try {
            setConversionUnits(Integer.valueOf(Common.getConversionUnits()));
        }catch (Exception e){
            Log.e(TAG, "Exception:" + e);
        }

        mContext = getApplicationContext();
        // Must run before recyclerView is touched, because binding is what fills the @BindView
        // field.
        ButterKnife.bind(this);
        cr = mContext.getContentResolver();
        albumsList = new ArrayList<HashMap<String, String>>();
        items = new LinkedList<Object>();
        adapter = new ComplexRecyclerViewAdapter(items, mContext);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider_drawable);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Tap positions index straight into items, because the adapter displays that same list.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Only services entries open the track list; taps on "ads" strings and
                        // record objects do nothing.
                        if (items.get(position) instanceof services) {
                            services run = (services) items.get(position);
                            Intent intent;
                              intent = new Intent(mContext,TrackListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("track_id",run.getId());
                            // Tabs in the name become three spaces, and description, duration and
                            // calories are joined with spaces and have newlines replaced, so each
                            // extra reads as one line.
                            intent.putExtra("timeTracks",run.getName().replace("\t","   "));
                            intent.putExtra("durationTracks",(run.getDescription()+" "+run.getDuration() + " " +run.getCalories()).replace("\n", "   "));
                              startActivity(intent);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

        // Started after the adapter is attached, so onPostExecute has a list and adapter to fill.
        new LoadSchedules().execute();

    }

    /**
     * Converts all four degrees to radians, then a = sin²(Δlat/2) +
     * cos(lat1)·cos(lat2)·sin²(Δlon/2), c = 2·asin(√a), and the distance is EARTH_RADIUS·c.
     * Example: (0,0) to (0,1) gives Δlon = 0.0174533 rad, √a ≈ 0.0087265, c ≈ 0.0174533 and about
     * 111,195 m.
     */
    public double haversineGreatCircleDistance(double lat1, double lon1, double lat2,
                                               double lon2) {
        double Lat1 = Math.toRadians(lat1);
        double Lon1 = Math.toRadians(lon1);
        double Lat2 = Math.toRadians(lat2);
        double Lon2 = Math.toRadians(lon2);

        double Dlon = Lon2 - Lon1;
        double Dlat = Lat2 - Lat1;

        double sinSquareDlat = Math.pow(Math.sin(Dlat / 2), 2);
        double sinSquareDlon = Math.pow(Math.sin(Dlon / 2), 2);

        double a = sinSquareDlat
                + Math.cos(Lat1) * Math.cos(Lat2) * sinSquareDlon;

        double c = 2 * Math.asin(Math.sqrt(a));

        return EARTH_RADIUS * c; // distance in meters
    }

    /**
     * Id 0 selects miles and any other value kilometres; for example 10,000 m × 0.001 = 10 km,
     * while 10,000 m × 0.0006213712 ≈ 6.21 miles.
     */
    public void setConversionUnits(int distanceUnitId) {
        if(distanceUnitId == 0) {
            _distanceConversion =  0.0006213712f; // meters to miles
        } else {
            _distanceConversion =  0.001f; // meters to km
        }

    }


    /**
     * Shows a non-cancelable dialog, builds the whole statistics list off the main thread, then
     * dismisses the dialog and appends the list to items.
     */
    private class LoadSchedules extends AsyncTask<Void, Void, LinkedList<Object>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(StatisticUI.this);
            pDialog.setMessage(getResources().getString(R.string.Loading));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected LinkedList<Object> doInBackground(Void... params) {
            // Built apart and handed to the adapter's own list on the main thread in onPostExecute.
            LinkedList<Object> loaded = new LinkedList<Object>();
            // The selection text carries an always-true test followed by GROUP BY (userid), so the
            // rows come back one per userid, that is one per stored track, ordered by "at" with
            // the newest first.
            Cursor mCursor2 = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, "0 == 0) GROUP BY (userid", null, "at DESC");
            Cursor latLNGCursor;
            // Receives one (day label, distance) pair per track for the per-track graph.
            List<Pair<String, Float>> statsGraph = new ArrayList<Pair<String, Float>>(3);
            // monthTotals is keyed by month abbreviation and only counts tracks from the current
            // year; yearTotals is keyed by four-digit year.
            Map<String, Float> monthTotals = new HashMap<String, Float>();
            Map<String, Float> yearTotals = new HashMap<String, Float>();
            // Holds the "at" value of the current track's first point; it decides which day, month
            // and year the whole track is counted toward.
            String oldTrackData = "";
            long acumulatedTime = 0;
            long firstTime = 0;
            float distanceAVG = 0;
            int countDist = 0;
            float distanceTotal = 0;

            // best split times per distance (10000000 = not reached yet)
            long best1 = 10000000;
            long best5 = 10000000;
            long best10 = 10000000;
            long best21 = 10000000;
            long best42 = 10000000;
            // time of the last split per distance
            long splitStart42=0;
            long splitStart1=0;
            long splitStart5=0;
            long splitStart10=0;
            long splitStart21=0;

            // Each pass handles one track. The best split values persist across all tracks, while
            // the split clocks restart at each track's first point.
            while (mCursor2.moveToNext()) {
                long hora = 0;
                long min = 0;
                long seg = 0;

                // Per-track sets of the whole-unit distances that have already produced a split,
                // so each mark is timed once even though many points round down to the same value.
                Map<Integer,Integer> store5kmList=new HashMap<Integer,Integer>();
                Map<Integer,Integer> store10kmList=new HashMap<Integer,Integer>();
                Map<Integer,Integer> store1kmList=new HashMap<Integer,Integer>();
                Map<Integer,Integer> store21kmList=new HashMap<Integer,Integer>();
                Map<Integer,Integer> store42kmList=new HashMap<Integer,Integer>();

                // Appends the track's userid to the URI to fetch that track's points in _id order,
                // which is the order the import inserted them.
                latLNGCursor = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, mCursor2.getString(mCursor2.getColumnIndex("userid"))), null, null, null, "_id ASC");
                double lat = 0;
                double lng = 0;
                long tempo = 0;
                double dist = 0;
                while (latLNGCursor.moveToNext()) {
                    // A latitude of 0 marks the first point, whose time becomes the base for the
                    // duration and all five split clocks. Any later point with latitude exactly 0
                    // also takes this branch and resets them.
                    if (lat == 0) {

                        oldTrackData = latLNGCursor.getString(latLNGCursor.getColumnIndex("at"));
                        firstTime = Long.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("time")));
                        lat = Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lat")));
                        lng = Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lng")));
                        splitStart1 = firstTime;
                        splitStart5 = firstTime;
                        splitStart10 = firstTime;
                        splitStart21 = firstTime;
                        splitStart42 = firstTime;

                    } else {
                        // Adds the leg from the previous point to this one, so dist is the running
                        // track length in meters.
                        dist += haversineGreatCircleDistance(lat, lng, Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lat"))), Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lng"))));
                        lat = Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lat")));
                        lng = Double.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("lng")));
                        // After the loop, tempo holds the last point's time value; for imported
                        // tracks this is in seconds since the track's base time.
                        tempo = Long.valueOf(latLNGCursor.getString(latLNGCursor.getColumnIndex("time")));

                        // Example: 5230 m in km gives 5230·100·0.001 = 523, floor 523, /100 =
                        // 5.23, and the int cast yields 5. In miles, 523000·0.0006213712 ≈ 324.97,
                        // floor 324, then 3.24, which becomes 3.
                        int dist1 = (int) (Math.floor(((dist*100) * _distanceConversion ))/100); // convert meters to the chosen unit

                        // For an int, dist1 % 1 is 0, so each newly reached whole unit produces a
                        // one-unit split.
                        if(dist1%1 == 0){
                            // dist1 > 0 skips the start, and containsKey makes the first point to
                            // reach a mark the one that is timed.
                            if(!store1kmList.containsKey(dist1) && dist1>0) {
                                store1kmList.put(dist1,dist1);
                                // The split is the time since the previous mark, or since the
                                // track start. Example: mark 1 at tempo 300 and mark 2 at 610 give
                                // splits of 300 and 310, so best1 becomes 300 unless a lower one
                                // already exists.
                                long time1=tempo-splitStart1;
                                splitStart1=tempo;
                                if(time1<best1) {
                                    best1=time1;
                                }
                            }
                        }

                        // Marks at 5, 10, 15 and so on; each is timed from the previous 5-unit
                        // mark, so reaching 5 at tempo 1500 with a base of 0 gives a split of
                        // 1500.
                        if(dist1%5 == 0){
                            if(!store5kmList.containsKey(dist1) && dist1>0) {
                                store5kmList.put(dist1,dist1);
                                long time1=tempo-splitStart5;
                                splitStart5=tempo;
                                if(time1<best5) {
                                    best5=time1;
                                }
                            }
                        }
                        if(dist1%10 == 0){
                            if(!store10kmList.containsKey(dist1) && dist1>0) {
                                store10kmList.put(dist1,dist1);
                                long time1=tempo-splitStart10;
                                splitStart10=tempo;
                                if(time1<best10) {
                                    best10=time1;
                                }
                            }
                        }
                        // The 21-unit and 42-unit marks work the same way, at multiples 21, 42, 63
                        // and 42, 84 respectively.
                        if(dist1%21 == 0){
                            if(!store21kmList.containsKey(dist1) && dist1>0) {
                                store21kmList.put(dist1,dist1);
                                long time1=tempo-splitStart21;
                                splitStart21=tempo;
                                if(time1<best21) {
                                    best21=time1;
                                }
                            }
                        }
                        if(dist1%42 == 0){
                            if(!store42kmList.containsKey(dist1) && dist1>0) {
                                store42kmList.put(dist1,dist1);
                                long time1=tempo-splitStart42;
                                splitStart42=tempo;
                                if(time1<best42) {
                                    best42=time1;
                                }
                            }
                        }

                    }
                }
                // Closed before the next track's cursor replaces it.
                latLNGCursor.close();

                // Example: tempo 3725 gives seg 5, minutosaux 3720, min 62 % 60 = 2, minutosaux
                // 3720 − 120 = 3600, and hora 1.
                seg = tempo%60;
                long minutosaux = tempo - seg;
                min = (minutosaux / 60) % 60;
                minutosaux = minutosaux - (min * 60);
                hora = minutosaux / 3600;

                // Elapsed time from the track's first point to its last, summed over all tracks
                // for the summary record.
                acumulatedTime += tempo - firstTime;
                // Kept in meters and converted only once, when the summary is built.
                distanceTotal += dist;
                // durationHours is the track duration in hours, for example 1h 2m 5s = 1.0347. Each
                // track's average speed, in the chosen unit per hour, is summed here and divided
                // by the track count when the summary is built.
                float durationHours = ((float) seg / 3600) + ((float) min / 60) + hora;
                if (durationHours > 0) {
                    distanceAVG += _distanceConversion * dist  / durationHours;
                }
                // Each track's distance is converted, rounded to hundredths and added to its year.
                // Tracks of 5.23 and 3.10 km in the same year sum to 8.33.
                if (yearTotals.containsKey(getDateFormated(oldTrackData).get("ano"))) {
                    float kmaux = yearTotals.get(getDateFormated(oldTrackData).get("ano"));
                    kmaux = kmaux + Math.round((_distanceConversion * (dist * 100))) / 100.0f;
                    // Removing and then putting the key is the same as replacing its value with
                    // the new sum.
                    yearTotals.remove(getDateFormated(oldTrackData).get("ano"));
                    yearTotals.put(getDateFormated(oldTrackData).get("ano"), kmaux);
                } else {
                    yearTotals.put(getDateFormated(oldTrackData).get("ano"), Math.round((_distanceConversion * (dist * 100))) / 100.0f);
                }

                if (monthTotals.containsKey(getDateFormated(oldTrackData).get("mes"))) {
                    float kmaux = monthTotals.get(getDateFormated(oldTrackData).get("mes"));
                    kmaux = kmaux + Math.round((_distanceConversion * (dist * 100))) / 100.0f;
                    monthTotals.remove(getDateFormated(oldTrackData).get("mes"));
                    monthTotals.put(getDateFormated(oldTrackData).get("mes"), kmaux);
                } else {

                    // Tracks from other years carry an empty "mes", so they never enter
                    // monthTotals and the monthly graph covers only the current calendar year.
                    if (!getDateFormated(oldTrackData).get("mes").equals("")) {
                        monthTotals.put(getDateFormated(oldTrackData).get("mes"), Math.round((_distanceConversion * (dist * 100))) / 100.0f);
                    }
                }

                // Example: 5230 m in km gives Math.round(523.0) = 523, and /100f gives 5.23.
                Float trackDistance = Math.round((_distanceConversion * (dist * 100))) / 100.0f;
                Pair<String, Float> trackSerie = new Pair<String, Float>(getDateFormated(oldTrackData).get("data2"), trackDistance);
                // The tracks arrive newest first, so inserting each at index 0 leaves the graph
                // ordered oldest first.
                statsGraph.add(0, trackSerie);
                // Counts tracks; it is the divisor for the average speed.
                countDist++;
            }
            // limitar 2 casas decimais
            String result = String.format(Locale.US,"%.2f", Double.valueOf(Math.floor(distanceTotal * 100 * _distanceConversion) / 100));
            // The final order is: an optional "ads" item, the summary, the split records, the
            // per-track graph, "ads", the monthly graph, the yearly graph, then "ads".
            loaded.addFirst(new record_(acumulatedTime, Float.valueOf(result), countDist > 0 ? distanceAVG / countDist : 0));
            // A distance that was never reached keeps the sentinel and is shown as 0.
            if(best5==10000000){
                best5=0;
            }
            if(best10==10000000){
                best10=0;
            }
            if(best21==10000000){
                best21=0;
            }
            if(best42==10000000){
                best42=0;
            }
            if(best1==10000000){
                best1=0;
            }
            loaded.add(new recordkm(best1,best5,best10,best21,best42));
            // "ads" is put before the summary only when NetworkUtil reports a connection.
            if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED){
                loaded.addFirst("ads");
            }
            loaded.add(new recordgraph(statsGraph));


            loaded.addLast("ads");

            // Builds the monthly series from monthTotals.
            List<Pair<String, Float>> statsGraphMes = new ArrayList<Pair<String, Float>>(3);
            Set<Map.Entry<String, Float>> set = monthTotals.entrySet();
            ArrayList<Map.Entry<String, Float>> listaMes = new ArrayList<Map.Entry<String, Float>>(set);
            // A HashMap has no defined iteration order, so entries are sorted by the month number
            // from getMes, January to December.
            Collections.sort(listaMes, new Comparator<Map.Entry<String, Float>>() {
                @Override
                public int compare(Map.Entry<String, Float> e1, Map.Entry<String, Float> e2) {
                    int mm1 = getMes(e1.getKey());
                    int mm2 = getMes(e2.getKey());
                    return Integer.compare(mm1, mm2);
                }
            });
            for (Map.Entry<String, Float> entry : listaMes) {
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yy");
                // The label is the month abbreviation, an apostrophe and the current two-digit
                // year, which matches because only current-year months were kept.
                String keyaux = entry.getKey()+"'"+sdf.format(date);
                Float mes = round(entry.getValue(), 2);
                Pair<String, Float> meSerie = new Pair<String, Float>(keyaux, mes);
                statsGraphMes.add(meSerie);
            }
            loaded.add(new recordgraph(statsGraphMes));

            List<Pair<String, Float>> statsGraphAno = new ArrayList<Pair<String, Float>>(3);
            Set<Map.Entry<String, Float>> set2 = yearTotals.entrySet();
            ArrayList<Map.Entry<String, Float>> listaAno = new ArrayList<Map.Entry<String, Float>>(set2);
            // For four-digit years, string comparison gives the same order as numeric comparison.
            Collections.sort(listaAno, new Comparator<Map.Entry<String, Float>>() {
                @Override
                public int compare(Map.Entry<String, Float> e1, Map.Entry<String, Float> e2) {
                    return e1.getKey().compareTo(e2.getKey());
                }
            });
            for (Map.Entry<String, Float> entry : listaAno) {
                String keyaux = entry.getKey();
                Float ano = round(entry.getValue(), 2);
                Pair<String, Float> anoSerie = new Pair<String, Float>(keyaux, ano);
                statsGraphAno.add(anoSerie);
            }
            loaded.add(new recordgraph(statsGraphAno));


            mCursor2.close();
            loaded.addLast("ads");
            return loaded;
        }

        @Override
        protected void onPostExecute(LinkedList<Object> pairs) {
            // Runs on the main thread, so items is only changed there; runOnUiThread therefore
            // runs its notify at once.
            pDialog.dismiss();
            items.addAll(pairs);
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Rounding goes through Float.toString, so 12.345f becomes "12.345" and HALF_UP gives
         * 12.35, instead of working from the float's longer binary expansion.
         */
        public float round(float d, int decimal) {
            return new BigDecimal(Float.toString(d)).setScale(decimal, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        /**
         * Maps the abbreviations produced by getDateFormated, including "Fev", back to 1–12. Keys
         * must come from that table.
         */
        private int getMes(String key2) {
            HashMap<String, Integer> mesIndex = new HashMap<String, Integer>();
            mesIndex.put("Jan", 1);
            mesIndex.put("Fev", 2);
            mesIndex.put("Mar", 3);
            mesIndex.put("Apr", 4);
            mesIndex.put("May", 5);
            mesIndex.put("Jun", 6);
            mesIndex.put("Jul", 7);
            mesIndex.put("Aug", 8);
            mesIndex.put("Sep", 9);
            mesIndex.put("Oct", 10);
            mesIndex.put("Nov", 11);
            mesIndex.put("Dec", 12);
            return mesIndex.get(key2);
        }

        /**
         * Expects "yyyy-MM-dd HH:mm:ss", as written by the import. It returns "data" as
         * dd-Mon-yyyy, "ano" as the year, "data2" as "dd. Mon", "mes" as the abbreviation for
         * current-year dates or "" otherwise, and "hora" as the weekday plus a time-of-day label.
         */
        private HashMap<String, String> getDateFormated(String data) {


            HashMap<String, String> datas = new HashMap<String, String>();
            HashMap<String, String> mesIndex = new HashMap<String, String>();
            String[] datasplit = data.split(" ");
            String[] data2 = datasplit[0].split("-");
            String[] hora = datasplit[1].split(":");
            mesIndex.put("01", "Jan");
            mesIndex.put("02", "Fev");
            mesIndex.put("03", "Mar");
            mesIndex.put("04", "Apr");
            mesIndex.put("05", "May");
            mesIndex.put("06", "Jun");
            mesIndex.put("07", "Jul");
            mesIndex.put("08", "Aug");
            mesIndex.put("09", "Sep");
            mesIndex.put("10", "Oct");
            mesIndex.put("11", "Nov");
            mesIndex.put("12", "Dec");
            datas.put("data", data2[2] + "-" + mesIndex.get(data2[1]) + "-" + data2[0]);
            datas.put("ano", data2[0]);
            datas.put("data2", data2[2] + ". " + mesIndex.get(data2[1]));
            Date date = new Date();
            String year = new SimpleDateFormat("yyyy").format(date);

            // Compares the track's year with the device's current four-digit year.
            if (year.equals(data2[0])) {
                datas.put("mes", mesIndex.get(data2[1]));
            } else {
                datas.put("mes", "");
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date myDate;
            String day = "";
            try {
                // The "yyyy-MM-dd" pattern reads only the leading date, and the pattern is then
                // switched to EEEE to format the weekday name in the default locale. If parsing
                // fails, day stays empty.
                myDate = sdf.parse(data);
                sdf.applyPattern("EEEE");
                day = sdf.format(myDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Hours 5–12 are Morning, 13–17 Afternoon, 18–21 Evening, and 22–23 and 1–4 Night.
            // Hour 0 matches no branch, so no "hora" entry is added.
            int auxhour = Integer.valueOf(hora[0]);

            if (auxhour >= 5 && auxhour <= 12) {
                datas.put("hora", day + " Morning Run");
            } else if (auxhour > 12 && auxhour <= 17) {
                datas.put("hora", day + " Afternoon Run");
            } else if (auxhour > 17 && auxhour <= 21) {
                datas.put("hora", day + " Evening Run");
            } else if (auxhour > 21 && auxhour <= 23) {
                datas.put("hora", day + " Night Run");
            } else if (auxhour > 0 && auxhour <= 4) {
                datas.put("hora", day + " Night Run");
            }

            return datas;
        }

    }

    /**
     * Takes a View so it can serve as a click handler; the chosen file comes back to
     * onActivityResult under REQUEST_CSV.
     */
    public void getfileCSVSMS(View view) {
        Intent pickFile = new Intent(this, FileChooser.class);
        startActivityForResult(pickFile, REQUEST_CSV);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CSV:


                if (resultCode == RESULT_OK) {
                    // FileChooser returns the file name in GetFileName and its directory in
                    // GetPath.
                    String rdata = data.getStringExtra("GetFileName");
                    edittext.setText(rdata);
                    // Only an exact "GPX" or "gpx" suffix is accepted; a name ending in "Gpx" gets
                    // the unsupported-file toast.
                    String tipofile = rdata.substring(rdata.length() - 3);
                    if ("GPX".equals(tipofile) || "gpx".equals(tipofile)) {
                        gpxFile = data.getStringExtra("GetPath") + "/" + data.getStringExtra("GetFileName");
                        importGpx();
                    } else {
                        Toast.makeText(mContext, getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();
                    }

                }

                break;


        }

    }

    /**
     * Parses gpxFile with a heart-rate extension parser and imports a single track. Tracks come
     * from a HashSet, so with several tracks, which one is taken first is not defined.
     */
    public void importGpx() {
        GPXParser parser = new GPXParser();
         HeartrateExtensionParser heartParser = new HeartrateExtensionParser();
        parser.addExtensionParser(heartParser);

        try {
            InputStream in = new FileInputStream(gpxFile);
            HashSet<Track> tracks = parser.parseGPX(in).getTracks();
            if (tracks != null) {
                // only the first track is imported
                Iterator<Track> trackIterator = tracks.iterator();
                if (trackIterator.hasNext()) {
                    Track track = trackIterator.next();
                    // count and wp must be set before the task runs, because its doInBackground
                    // reads them.
                    count = track.getTrackPoints().size();
                    wp = track.getTrackPoints().iterator();
                    mimportTask = new AsyncTask<Void, Integer, Integer>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The horizontal 0–100 dialog is only shown while the activity isn't
                            // finishing.
                            if (!isFinishing()) {
                                pDialog = new ProgressDialog(StatisticUI.this);
                                pDialog.setMessage(getResources().getString(R.string.Loading));
                                pDialog.setIndeterminate(false);
                                pDialog.setCancelable(false);
                                pDialog.setMax(100);
                                pDialog.setProgress(0);
                                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                pDialog.show();
                            }
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            ContentValues values = new ContentValues();
                            // Finds the last row by _id, and that row's userid + 1 becomes the new
                            // track id; last userid 7 gives new rows userid 8. With an empty table
                            // userid stays 0 and is raised to 1 below.
                            Cursor mcursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
                            int userid = 0;
                            if (mcursor.moveToLast()) {
                                userid = Integer.valueOf(mcursor.getString(mcursor.getColumnIndex("userid"))) + 1;
                                Log.d("USERIDAdvanceLocation", "USERID: " + userid);
                            }
                            mcursor.close();
                            long time = 0;
                            int v = 0;
                            int percentage = 0;
                            while (wp.hasNext()) {
                                Waypoint p = wp.next();
                                Integer heartRate = (Integer)p.getExtensionData(heartParser.getId());
                                v++;
                                // count is at least 1 here because hasNext returned true; with 250
                                // points, the 125th point reports 50.
                                percentage = v * 100 / count;
                                publishProgress(percentage);
                                // The first waypoint only fixes the base time, its own timestamp
                                // or the current time if it has none. It is not inserted, so rows
                                // begin with the second waypoint.
                                if (time == 0) {
                                    time = new Date().getTime();
                                    if(p.getTime()!=null) {
                                        time = p.getTime().getTime();
                                    }
                                } else {
                                    if (userid == 0) {
                                        userid = 1;
                                    }
                                    if(p.getTime()!=null) {
                                        // Stored as whole seconds since the base time by integer
                                        // division, so a point 95,400 ms later is saved as "95".
                                        values.put("time", String.valueOf((p.getTime().getTime() - time) / 1000));
                                    }else{
                                        values.put("time", String.valueOf((new Date().getTime() - time) / 1000));
                                    }
                                    values.put("lat", String.valueOf(p.getLatitude()));
                                    values.put("lng", String.valueOf(p.getLongitude()));
                                    values.put("altitude", String.valueOf(p.getElevation()));
                                    values.put("userid", String.valueOf(userid));
                                    if(p.getTime()!=null) {
                                        // This layout is the one getDateFormated splits when the
                                        // statistics load.
                                        values.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.getTime()));
                                    }else{
                                        values.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    }
                                    // values is reused for every point, so putNull clears the
                                    // previous point's heart rate instead of carrying it over.
                                    if(heartRate != null) {
                                        // Save heart rate
                                        values.put("heart_rate", String.valueOf(heartRate));
                                    } else {
                                        values.putNull("heart_rate");
                                    }
                                    // The step above keeps userid from being 0, so every point
                                    // after the first is inserted.
                                    if (userid != 0) {
                                        cr.insert(DataProvider.CONTENT_URI_MESSAGES, values);
                                    }


                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            super.onProgressUpdate(values);
                            // Called on the main thread with the percentage passed to
                            // publishProgress.
                            pDialog.setProgress(values[0]);
                        }


                        @Override
                        protected void onPostExecute(Integer integer) {
                            mimportTask = null;
                            pDialog.dismiss();
                            Toast.makeText(mContext, "GPX Imported successful", Toast.LENGTH_LONG).show();
                            // Finishing and restarting StatisticUI runs a new LoadSchedules, so
                            // the statistics include the imported track.
                            finish();
                            Intent intent = new Intent(mContext, StatisticUI.class);
                            startActivity(intent);

                        }
                    };
                    mimportTask.execute(null, null, null);
                  }
            } else {
                // Shown when the parser returns no track set; parse and file errors below are only
                // printed, with no toast.
                Toast.makeText(mContext, "Wrong file", Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu: this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainportstat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent;
        switch (item.getItemId()) {

            case R.id.camid:
                intent= new Intent(mContext, HeartRateMonitor.class);
                startActivity(intent);
                break;
            case R.id.smsfromcsv:

                // Swaps the layout in place, so the RecyclerView is no longer shown until the
                // activity is recreated; edittext is looked up in the new layout.
                setContentView(R.layout.smsfromcsv);
                edittext = findViewById(R.id.editText);
                break;
            case R.id.all:
                intent= new Intent(mContext, MainActivity.class);
                startActivity(intent);
                break;

 case R.id.action_settings:
                intent = new Intent(mContext, SettingsActivity.class);
                startActivity(intent);
                break;
        }
        // Returns true for every item, whether or not a case matched.
        return true;
    }



    /**
     * Returns the app-specific external files directory when storage is mounted, passing the
     * MEDIA_MOUNTED constant as the directory type. It returns null for any other state, including
     * read-only, or if a NullPointerException is caught.
     */
    private File getStorageDirectory() {

        String state = null;
        try {
            // A RuntimeException here is swallowed and state stays null; state is only used for
            // the read-only comparison.
            state = Environment.getExternalStorageState();
        } catch (RuntimeException e) {
        }

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                return getExternalFilesDir(Environment.MEDIA_MOUNTED);
            } catch (NullPointerException e) {
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

        }
        return null;
    }


    /**
     * Same import as importGpx, but without a progress dialog and without restarting the activity.
     * It reads every waypoint's timestamp directly, with no fallback when one is missing.
     */
    public void importGpxQuietly() {
        GPXParser parser = new GPXParser();
        HeartrateExtensionParser heartParser = new HeartrateExtensionParser();
        parser.addExtensionParser(heartParser);
        try {
            InputStream in = new FileInputStream(gpxFile);
            HashSet<Track> tracks = parser.parseGPX(in).getTracks();
            if (tracks != null) {
                // only the first track is imported
                Iterator<Track> trackIterator = tracks.iterator();
                if (trackIterator.hasNext()) {
                    Track track = trackIterator.next();
                    count = track.getTrackPoints().size();
                    wp = track.getTrackPoints().iterator();

                    mimportTask = new AsyncTask<Void, Integer, Integer>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            ContentValues values = new ContentValues();
                            Cursor mcursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
                            int userid = 0;
                            // The new track id is the last row's userid + 1, or 1 when the table
                            // is empty.
                            if (mcursor.moveToLast()) {
                                userid = Integer.valueOf(mcursor.getString(mcursor.getColumnIndex("userid"))) + 1;
                            }
                            mcursor.close();
                            long time = 0;
                            // The same per-point loop as importGpx, but it publishes no progress.
                            while (wp.hasNext()) {
                                Waypoint p = wp.next();
                                Integer heartRate = (Integer)p.getExtensionData(heartParser.getId());
                                if (time == 0) {
                                    // The first waypoint's timestamp becomes the base time, and
                                    // that point is not inserted.
                                    time = p.getTime().getTime();
                                } else {
                                    if (userid == 0) {
                                        userid = 1;
                                    }
                                    // Whole seconds since the base time, matching what
                                    // LoadSchedules reads as "time".
                                    values.put("time", String.valueOf((p.getTime().getTime() - time) / 1000));
                                    values.put("lat", String.valueOf(p.getLatitude()));
                                    values.put("lng", String.valueOf(p.getLongitude()));
                                    values.put("altitude", String.valueOf(p.getElevation()));
                                    values.put("userid", String.valueOf(userid));
                                    values.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(p.getTime()));
                                    if(heartRate != null) {
                                        // Save heart rate
                                        values.put("heart_rate", String.valueOf(heartRate));
                                    } else {
                                        // Clears the previous point's heart rate in the reused
                                        // values.
                                        values.putNull("heart_rate");
                                    }
                                    if (userid != 0) {
                                        cr.insert(DataProvider.CONTENT_URI_MESSAGES, values);
                                    }


                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            // Only resets the task field and shows a toast; the displayed list is
                            // not reloaded.
                            mimportTask = null;
                            Toast.makeText(mContext, "Sucesso", Toast.LENGTH_LONG).show();
                        }
                    };
                    mimportTask.execute(null, null, null);
                }
            } else {
                Toast.makeText(mContext, "Wrong file", Toast.LENGTH_LONG).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
