/*
 * Shows one stored track: it reads the track's rows from the content provider by track_id, draws
 * them as a route on a map, and builds a JSON activity that the share dialogs start from. onCreate
 * takes track_id and the time and duration texts from the launching intent, then starts
 * LoadSchedules once the map is ready. That task fills points, the start and end positions and
 * json, and when it finishes it registers a local broadcast receiver that redraws the route and
 * recomputes distance and duration whenever a message for this track arrives. Menu items lead to
 * deletion, GPX export to app external storage, or upload dialogs. Export and upload run on
 * AsyncTask objects that query the provider again in _id order and write GPX files through
 * GpxWriter.
 */
package com.stock.trackportfolios;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galronor.tracking.Common;
import com.galronor.tracking.NetworkUtil;
import com.galronor.tracking.R;
import com.galronor.tracking.SendActivityToRunkeeper;
import com.galronor.tracking.SendActivityToStravaPost;
import com.galronor.tracking.SettingsActivity;
import com.galronor.tracking.feedback.DataProvider;
import com.galronor.tracking.heart_rate_monitor.HeartRateMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields here are shared between the UI thread and the worker threads of the AsyncTasks below, so
 * each one has the set-before-read order noted on it.
 */
public class TrackListActivity extends FragmentActivity {
    /**
     * Key appended to DataProvider.CONTENT_URI_MESSAGES for every query and for the delete.
     * ServiceMessageReceiver also compares it as an int, so it must be integer text for that check
     * to run.
     */
    String				track_id;
    private String		timeTracks;
    private String		durationTracks;
    TextView			dist;
    TextView			duration;
    TextView			time;
    private String		distTracks;
    private GoogleMap	googleMap;
    /**
     * Filled on a worker thread by LoadSchedules.doInBackground, then replaced by a new list on
     * each matching broadcast.
     */
    ArrayList<LatLng>	points	= null;
    /**
     * Set in onCreate before the map callback, so every task started after the map is ready can
     * query with it.
     */
    ContentResolver	cr		= null;
    /**
     * Static formatter for the "at" column, used only by LoadSchedules. The export tasks build
     * their own local formatter instead.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Factor from metres to the shown unit, set by setConversionUnits. It is static, so every
     * instance of this activity shares the last value set.
     */
    private static float _distanceConversion;
    /**
     * Stays null until LoadSchedules has built the activity JSON. The share menu items pass it on
     * unchanged.
     */
    String json = null;
    /**
     * Unit suffix for the live distance text. setConversionUnits replaces it together with
     * _distanceConversion.
     */
    private String unidade = " km";
    /**
     * Shared by LoadSchedules and writeToFile; each creates its own dialog here and dismisses it
     * in its onPostExecute.
     */
    private ProgressDialog pDialog;
    /**
     * Holds the latest export or upload task. Only writeToFile's onPostExecute sets it back to
     * null.
     */
    private AsyncTask<Void, Integer, Integer>   mimportTask;
    public static final String	TAG	= "TrackListActivity";
    /**
     * Positions of the first and last stored rows, set in LoadSchedules. The receiver reuses
     * sInitPos for the start marker on every redraw.
     */
    private static LatLng sInitPos, sFinalPos;
    Context mContext;
    /**
     * Null until LoadSchedules.onPostExecute registers it.
     */
    private ServiceMessageReceiver mMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);

        // The application context is used for the provider, intents, toasts and the local
        // broadcast manager, so none of them hold this activity.
        mContext = getApplicationContext();

        // Must run before anything that reads track_id, because all the queries below depend on
        // it.
        updateUI(getIntent());

        try{
            // The setting is text parsed as an int. Any exception is only logged, which leaves
            // _distanceConversion and unidade as they were.
            setConversionUnits(Integer.valueOf(Common.getConversionUnits()));
        }catch(Exception e){
            Log.e(TAG, "Exception:"+ e);
        }
        cr = mContext.getContentResolver();
        // A fresh list for LoadSchedules to fill; the receiver later swaps in its own list.
        points = new ArrayList<>();

        // Loading map
        if (googleMap == null) {
            ((com.google.android.gms.maps.SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // googleMap is set only here, so onPostExecute and the receiver can draw only
                    // after this callback has run.
                    googleMap = map;
                    // Started once the map is ready, because it draws on it when done. It reads cr,
                    // points and track_id, which are set above.
                    new LoadSchedules().execute();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only once LoadSchedules has finished, so it is null if the activity
        // closes before that.
        if (mMessageReceiver != null)
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }
    /**
     * Copies the intent extras into fields and views. It runs before the content resolver is set,
     * so it only touches extras and views.
     */
    private void updateUI(Intent intent) {

        duration = (TextView) findViewById(R.id.durationdisp);
        time = (TextView) findViewById(R.id.at);

        // Every provider query, the delete and the receiver's id check depend on this extra.
        track_id = intent.getStringExtra("track_id");
        timeTracks = intent.getStringExtra("timeTracks");
        durationTracks = intent.getStringExtra("durationTracks");

        duration.setText(durationTracks);

        time.setText(timeTracks);
        Log.e("USERID", "Deleted: " + distTracks);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menumaps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of the superclass call is ignored; this method returns true for every item,
        // handled or not.
        super.onOptionsItemSelected(item);
        // Handle presses on the action bar items
        switch(item.getItemId()){
            case R.id.action_settings:
                Intent settingsIntent = new Intent(mContext,SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.camid:
                Intent i = new Intent(mContext, HeartRateMonitor.class);
                startActivity(i);
                break;
            case R.id.delactivity:
                deleteActivity();
                break;
            case R.id.exportgpx:
                exportGpx();
                break;
            case R.id.sendactivitytorunkeeper:
                // Connectivity is checked here before the dialog opens and again when its save
                // button is pressed.
                if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED){
                    sendToRunkeeper(json);
                }else{
                    Toast.makeText(mContext,"Enable Internet Connections",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sendactivitytostrava:
                if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED){
                    sendToStrava(json);
                }else{
                    Toast.makeText(mContext,"Enable Internet Connections",Toast.LENGTH_LONG).show();
                }
                break;
        }
        return true;
    }

    public void deleteActivity(){
        // No dialog is shown while the activity is finishing, since it would have no window to
        // attach to.
        if (!isFinishing() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.DeleteActivity));
            builder.setMessage(getResources().getString(R.string.Areyousure));
            builder.setPositiveButton(getResources().getString(R.string.DeleteActivity), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Deletes every row under the track's URI; the returned count is only logged.
                    int dels = cr.delete(
                            Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, track_id),
                            null, null);

                    Log.e("USERID", "Deleted: " + dels);
                    // Finishes this screen, starts StatisticUI, then ends the whole process by its
                    // own pid. Any task still running in this process ends with it.
                    finish();
                    Intent i = new Intent(mContext, StatisticUI.class);
                    startActivity(i);
                    android.os.Process.killProcess(android.os.Process.myPid());

                }

            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();


        }
    }
    /**
     * Asks for an activity type, notes and two share flags in the share layout, then writes the
     * track as GPX and hands the file to writeToStrava.
     */
    public void sendToStrava(final String json){
        if (!isFinishing() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Translucent_NoTitleBar);

            builder.setInverseBackgroundForced(true);
            builder.setTitle(getResources().getString(R.string.sendactivityStringtostrava));

            LayoutInflater inflater = getLayoutInflater();
            final View dialoglayout = inflater.inflate(R.layout.share, null);
            builder.setView(dialoglayout);
            // Thirty-two type names, repeated in sendToRunkeeper. Changing the list here does not
            // change that one.
            String[] items = { "Running", "Walking", "Cycling", "Mountain Biking", "Hiking", "Downhill Skiing", "Cross-Country Skiing", "Snowboarding", "Skating", "Swimming", "Wheelchair", "Rowing", "Elliptical", "Other", "Yoga", "Pilates", "CrossFit", "Spinning", "Zumba", "Barre", "Group Workout", "Dance", "Bootcamp", "Boxing / MMA", "Meditation", "Strength Training", "Circuit Training", "Core Strengthening", "Arc Trainer", "Stairmaster / Stepwell", "Sports", "Nordic Walking" };
            Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
            ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Index 0 makes "Running" the default type.
            spinner.setSelection(0);
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // When offline at save time, the dialog closes with no message and nothing is
                    // sent.
                    if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED){


                        EditText notes   = (EditText)dialoglayout.findViewById(R.id.editTextNotes);
                        CheckBox facebook = (CheckBox)dialoglayout.findViewById(R.id.checkBoxFacebook);
                        CheckBox twitter = (CheckBox)dialoglayout.findViewById(R.id.checkBoxTwitter);
                        Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
                        try {
                            // Parses the JSON built by LoadSchedules. A JSONException only prints
                            // a stack trace, and then no file is written.
                            JSONObject object = new JSONObject(json);
                            // length() counts characters, so a single-character note is left out:
                            // "a" is skipped, while "ok" is added.
                            if(notes.length()>1){
                                object.put("notes", notes.getText().toString());
                            }
                            object.put("type", spinner.getSelectedItem().toString());
                            object.put("post_to_facebook", facebook.isChecked());
                            object.put("post_to_twitter", twitter.isChecked());
                            // The file name is timeTracks with colons and spaces turned into
                            // underscores, plus the track id. A time of the form yyyy-MM-dd
                            // HH:mm:ss gives yyyy-MM-dd_HH_mm_ss_<id>.gpx. It goes under
                            // getStorageDirectory(), not the folder exportGpx uses. If that
                            // returns null, the File is built from the name alone.
                            File filename = new File(getStorageDirectory(),timeTracks.replace(":","_").replace(" ","_")+"_" + track_id+".gpx");
                            // Returns at once because the writing and the upload run on a
                            // background task. The dialog closes with no result shown here.
                            writeToStrava(filename,spinner.getSelectedItem().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                }

            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();


        }
    }
    /**
     * Same dialog as sendToStrava. Here the filled JSON itself is sent rather than a GPX file.
     */
    public void sendToRunkeeper(final String json){
        if (!isFinishing() ){
            AlertDialog.Builder builder = new AlertDialog.Builder(this,android.R.style.Theme_Translucent_NoTitleBar);

            builder.setInverseBackgroundForced(true);
            builder.setTitle(getResources().getString(R.string.sendactivityStringtorunkeeper));

            LayoutInflater inflater = getLayoutInflater();
            final View dialoglayout = inflater.inflate(R.layout.share, null);
            builder.setView(dialoglayout);
            String[] items = { "Running", "Walking", "Cycling", "Mountain Biking", "Hiking", "Downhill Skiing", "Cross-Country Skiing", "Snowboarding", "Skating", "Swimming", "Wheelchair", "Rowing", "Elliptical", "Other", "Yoga", "Pilates", "CrossFit", "Spinning", "Zumba", "Barre", "Group Workout", "Dance", "Bootcamp", "Boxing / MMA", "Meditation", "Strength Training", "Circuit Training", "Core Strengthening", "Arc Trainer", "Stairmaster / Stepwell", "Sports", "Nordic Walking" };
            Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
            ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_dropdown_item_1line, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED){


                        EditText notes   = (EditText)dialoglayout.findViewById(R.id.editTextNotes);
                        CheckBox facebook = (CheckBox)dialoglayout.findViewById(R.id.checkBoxFacebook);
                        CheckBox twitter = (CheckBox)dialoglayout.findViewById(R.id.checkBoxTwitter);
                        Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
                        try {
                            // Each save parses json again, so edits made in one dialog never
                            // change the field itself.
                            JSONObject object = new JSONObject(json);
                            if(notes.length()>1){
                                object.put("notes", notes.getText().toString());
                            }
                            object.put("type", spinner.getSelectedItem().toString());
                            object.put("post_to_facebook", facebook.isChecked());
                            object.put("post_to_twitter", twitter.isChecked());
                            // The JSON text is the first argument; the two empty strings fill the
                            // other two parameters of the task.
                            new SendActivityToRunkeeper(mContext).execute(object.toString(), "", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                }

            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();


        }
    }



    /**
     * Reads the track three times with the same query: the first row gives the start point, the
     * last row gives the end point, and a full pass gives points, path and heart samples.
     * onPostExecute then draws the result.
     */
    private class LoadSchedules extends AsyncTask<Void, Void, ArrayList<LatLng>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(TrackListActivity.this);
            pDialog.setMessage(getResources().getString(R.string.Loading));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected ArrayList<LatLng> doInBackground(Void... arg0) {

            // path gets the start entry, then one "gps" entry per row, then the end entry. hearts
            // gets entries only for rows with a heart_rate value.
            JSONArray path = new JSONArray();
            JSONArray hearts = new JSONArray();
            JSONObject startPoint = new JSONObject();
            JSONObject endPoint = new JSONObject();
            // Defaults to now, and is replaced by the first row's "at" value when that parses.
            Date d = new Date();

            Cursor myCurs2 = cr.query(Uri.withAppendedPath(
                    DataProvider.CONTENT_URI_MESSAGES, track_id), null, null,
                    null, "_id ASC");
            // Columns are read as text and turned into numbers with Double.valueOf.
            myCurs2.moveToFirst();
            if (!myCurs2.isAfterLast()) {
                sInitPos = new LatLng(Double.valueOf(myCurs2.getString(myCurs2
                        .getColumnIndex("lat"))), Double.valueOf(myCurs2
                        .getString(myCurs2.getColumnIndex("lng"))));
                try {
                    // The date is parsed before any put, so a ParseException skips every start
                    // field: d stays now and startPoint stays an empty object.
                    d = sdf.parse(myCurs2.getString(myCurs2
                            .getColumnIndex("at")));
                    startPoint.put("timestamp", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("time"))));
                    startPoint.put("latitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("lat"))));
                    startPoint.put("longitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("lng"))));
                    startPoint.put("altitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("altitude"))));
                    startPoint.put("type", "start");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                catch (ParseException e) {

                }

            }
            myCurs2.close();

            myCurs2 = cr.query(Uri.withAppendedPath(
                    DataProvider.CONTENT_URI_MESSAGES, track_id), null, null,
                    null, "_id ASC");
            // moveToLast is false only when there are no rows, which leaves endPoint empty.
            if (myCurs2.moveToLast()) {
                sFinalPos = new LatLng(Double.valueOf(myCurs2.getString(myCurs2
                        .getColumnIndex("lat"))), Double.valueOf(myCurs2
                        .getString(myCurs2.getColumnIndex("lng"))));

                try {
                    endPoint.put("timestamp", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("time"))));
                    endPoint.put("latitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("lat"))));
                    endPoint.put("longitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("lng"))));
                    endPoint.put("altitude", Double.valueOf(myCurs2
                            .getString(myCurs2.getColumnIndex("altitude"))));
                    endPoint.put("type", "end");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } try {
                // The third query starts before the first row, so moveToNext below visits every
                // row from the first one.
                myCurs2.close();


                myCurs2 = cr.query(Uri.withAppendedPath(
                        DataProvider.CONTENT_URI_MESSAGES, track_id), null, null,
                        null, "_id ASC");
                // The start entry goes in first even when it is empty.
                path.put(startPoint);

                // The first and last rows appear twice in path, once as start or end and once as
                // "gps". For example, 3 rows give 5 entries.
                while (myCurs2.moveToNext()) {
                    points.add(new LatLng(Double.valueOf(myCurs2.getString(myCurs2.getColumnIndex("lat"))), Double.valueOf(myCurs2.getString(myCurs2
                            .getColumnIndex("lng")))));
                    JSONObject result = new JSONObject();

                    JSONObject heartSample = new JSONObject();
                    try {
                        result.put("timestamp", Double.valueOf(myCurs2.getString(myCurs2.getColumnIndex("time"))));
                        result.put("latitude", Double.valueOf(myCurs2.getString(myCurs2.getColumnIndex("lat"))));
                        result.put("longitude", Double.valueOf(myCurs2.getString(myCurs2
                                .getColumnIndex("lng"))));
                        result.put("altitude", Double.valueOf(myCurs2.getString(myCurs2
                                .getColumnIndex("altitude"))));
                        result.put("type", "gps");
                        path.put(result);
                        // Rows whose heart_rate column is null add a GPS entry but no heart
                        // sample.
                        if(myCurs2.getString(myCurs2.getColumnIndex("heart_rate"))!=null){

                            // Heart samples share the "time" column with the GPS entry, so both
                            // lists line up by timestamp.
                            heartSample.put("timestamp", Double.valueOf(myCurs2.getString(myCurs2.getColumnIndex("time"))));

                            heartSample.put("heart_rate", Double.valueOf(myCurs2.getString(myCurs2
                                    .getColumnIndex("heart_rate"))));

                            hearts.put(heartSample);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                myCurs2.close();
                try {

                    if (path.length() > 0) {
                        // The end entry is appended only after every "gps" entry, which keeps the
                        // order start, gps..., end.
                        path.put(endPoint);

                        // GUARDAR

                        JSONObject result = new JSONObject();
                        result.put("type", "Running");
                        // Formats d with the pattern "EEE, d MMM yyyy HH:mm:ss" in the US locale,
                        // so day and month names are always English.
                        result.put("start_time", new SimpleDateFormat(
                                "EEE, d MMM yyyy HH:mm:ss", Locale.US)
                                .format(d));
                        result.put("notes", "");
                        result.put("path", path);
                        // The heart_rate key is left out when no row had a value.
                        if(hearts.length()>0)
                            result.put("heart_rate", hearts);
                        // Both flags default to true; the share dialogs overwrite them with the
                        // state of their checkboxes.
                        result.put("post_to_facebook", true);
                        result.put("post_to_twitter", true);
                        // Written on the worker thread and read later on the UI thread by the
                        // share menu items.
                        json = result.toString();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                // Covers the third pass and the JSON building. On any exception, points still
                // holds the rows added so far and is returned.
                e.printStackTrace();
            }
            return points;
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> points2) {
            // Runs on the UI thread after doInBackground, using the googleMap set before this task
            // started.
            googleMap.addMarker(
                    new MarkerOptions().position(sInitPos).title(
                            getResources().getString(R.string.inicio))).setIcon(
                    BitmapDescriptorFactory.defaultMarker(120));

            // adding route:
            PolylineOptions rectLine = new PolylineOptions();

            // points2 is the field points itself, returned by doInBackground.
            rectLine.addAll(points2);

            // Here the route is drawn geodesic; the live redraw in the receiver draws it straight.
            rectLine.width(10).color(Color.BLUE).geodesic(true);
            googleMap.addPolyline(rectLine);

            googleMap.addMarker(new MarkerOptions().position(sFinalPos).title(
                    getResources().getString(R.string.fim)));
            // Centres on the end position at zoom 15, facing north with a 30 degree tilt.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(sFinalPos).zoom(15).bearing(0) // orientation
                    .tilt(30) // viewing angle
                    .build();

            googleMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition));
            // dismiss the dialog

            pDialog.dismiss();
            // Registered only now, so broadcasts sent before loading finishes are not seen.
            // onDestroy unregisters it.
            mMessageReceiver = new ServiceMessageReceiver();
            IntentFilter mIntentFilter = new IntentFilter(
                    "com.example.android.mocklocation.ACTION_SERVICE_MESSAGE");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(
                    mMessageReceiver, mIntentFilter);

        }



    }
    /**
     * Redraws the route and writes a live distance and duration line from the rows stored so far,
     * each time a matching broadcast arrives.
     */
    private class ServiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check if the message is for this client: otherwise ignore it

            int answer = intent.getIntExtra(
                    "com.example.android.mocklocation.KEY_EXTRA_CODE1", 0);

            // A missing code extra reads as 0, so only messages carrying code -1 and a UUID extra
            // go on.
            if (answer == -1 && intent.hasExtra("UUID")) {
                // Integer.valueOf throws NumberFormatException here if track_id is not integer
                // text.
                if (intent.getIntExtra("UUID", 0) == Integer
                        .valueOf(track_id)) {


                    Cursor myCurs = cr.query(Uri.withAppendedPath(
                            DataProvider.CONTENT_URI_MESSAGES, track_id), null, null,
                            null, "_id ASC");
                    // A new list replaces the field, so the route is rebuilt from all rows each
                    // time rather than appended to.
                    points = new ArrayList<>();
                    LatLng lastPos = null;
                    int lastTime=0;
                    double distTmp=0,lastLat = 0,lastLng = 0;
                    while (myCurs.moveToNext()) {
                        points.add(new LatLng(Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lat"))), Double.valueOf(myCurs.getString(myCurs
                                .getColumnIndex("lng")))));
                        lastPos = new LatLng(Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lat"))), Double.valueOf(myCurs.getString(myCurs
                                .getColumnIndex("lng"))));
                        // A lastLat of 0 marks "no previous point". A row whose latitude is
                        // exactly 0 is therefore handled like the first one and adds no distance.
                        if(lastLat ==0){
                            lastLat =  Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lat")));
                            lastLng =  Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lng")));
                        }else{
                            // Adds the great-circle distance in metres between this row and the
                            // previous one.
                            distTmp+=haversineGreatCircleDistance(lastLat, lastLng,Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lat"))), Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lng"))));
                            lastLat =  Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lat")));
                            lastLng =  Double.valueOf(myCurs.getString(myCurs.getColumnIndex("lng")));
                        }
                        // Ends up holding the last row's "time" value, read as whole seconds;
                        // Integer.valueOf needs integer text.
                        lastTime =  Integer.valueOf(myCurs.getString(myCurs.getColumnIndex("time")));
                    }

                    myCurs.close();

                    // Splits the seconds into h:mm:ss. For 3725: seconds 5, 3720 left, minutes 62
                    // % 60 = 2, 3600 left, hours 1, giving "1:02:05".
                    int seconds = lastTime % 60;
                    lastTime -= seconds;
                    int minutes = (lastTime / 60) % 60;
                    lastTime -= minutes * 60;
                    int hours = lastTime / 3600;

                    String out = String.format("%d:%02d:%02d", hours,minutes, seconds);
                    // Metres times the unit factor, cut down to two decimals. For 1234.5 m in km:
                    // 1234.5 × 100 × 0.001 = 123.45, floored to 123, then / 100 = 1.23, shown as
                    // "1.23 km".
                    duration.setText("Live Running "+
                            String.format(Locale.US, "%.2f", Math.floor(distTmp*100*_distanceConversion)/100)+unidade+" Duration " + out
                    );
                    // Clears the old markers and line before redrawing them, so nothing is drawn
                    // twice.
                    googleMap.clear();
                    // The start marker still uses sInitPos from LoadSchedules, while the end
                    // follows the newest row.
                    googleMap.addMarker(
                            new MarkerOptions().position(sInitPos).title(
                                    getResources().getString(R.string.inicio))).setIcon(
                            BitmapDescriptorFactory.defaultMarker(120));

                    // adding route:
                    PolylineOptions rectLine = new PolylineOptions();
                    rectLine.addAll(points);

                    rectLine.width(10).color(Color.BLUE).geodesic(false);
                    googleMap.addPolyline(rectLine);

                    // End marker and camera move to the last row read in this pass.
                    googleMap.addMarker(new MarkerOptions().position(lastPos).title(
                            getResources().getString(R.string.fim)));
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(lastPos).zoom(15).bearing(0) // orientation
                            .tilt(30) // viewing angle
                            .build();

                    googleMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));

                }

            }
        }
    }
    /**
     * Takes coordinates in degrees and returns the great-circle distance in metres on a sphere
     * with radius 6371000 m. For example, two points 0.001° of latitude apart on one meridian give
     * 0.001 × π/180 × 6371000 ≈ 111.2 m.
     */
    public double haversineGreatCircleDistance(double lat1, double lon1,
                                               double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);
        double sdlat = Math.sin((lat2 - lat1) / 2);
        double sdlon = Math.sin((lon2 - lon1) / 2);
        // a is sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2).
        double a = Math.pow(sdlat, 2)
                + Math.pow(sdlon, 2) * Math.cos(lat1) * Math.cos(lat2);

        // c is the central angle in radians, so c × r gives an arc length in metres.
        double c = 2 * Math.asin(Math.sqrt(a));
        double r = 6371000;
        return (c * r);
    }

    /**
     * Mode 0 selects miles; any other value selects kilometres.
     */
    public void setConversionUnits(int mode){
        if(mode==0){
            // Miles per metre.
            _distanceConversion = 0.0006213712f;
            unidade = " mi";
        }
        else{
            // Kilometres per metre.
            _distanceConversion = 0.001f;
            unidade = " km";
        }
    }

    private void exportGpx() {
        // Export runs only when external storage is mounted; otherwise only a message is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Tabs, colons and spaces in timeTracks become underscores, followed by "_" and the
            // track id. For example, "A 1:2" with track_id 7 gives A_1_2_7.gpx in the app's
            // external files directory.
            final File file = new File(mContext.getExternalFilesDir(null), timeTracks.replace("\t","_").replace(":","_").replace(" ","_") + "_" + track_id + ".gpx");
            // An existing file is overwritten only after the user confirms; cancel leaves it
            // untouched.
            if (file.exists()) {

// Show confirmation dialog to overwrite existing file
                new AlertDialog.Builder(TrackListActivity.this)
                        .setMessage(R.string.file_already_exists)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                writeToFile(file);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else {
                writeToFile(file);
            }
        }
        else
        {
            new AlertDialog.Builder(TrackListActivity.this)
                    .setMessage(R.string.error_external_storage_not_available)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }
    /**
     * Builds one WayPoint per stored row in _id order and writes them with GpxWriter into file. It then
     * hands the file path and activity type to SendActivityToStravaPost on the same background
     * thread.
     */
    private void writeToStrava(final File file, final String type) {
        // The three Void arguments to execute are ignored, and the task reports no progress.
        mimportTask = new AsyncTask<Void, Integer, Integer>() {

            protected Integer doInBackground(Void ... arg0) {

                // Write point for point


                List<WayPoint> pathList  = null;
                // When the cursor is null or empty, pathList stays null and is still handed to
                // writePath.
                Cursor c = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, track_id), null, null, null,"_id ASC");
                if (c != null && c.moveToFirst()) {
                    pathList = new ArrayList<>();
                    Waypoint point = null;
                    // A local formatter keeps this worker thread off the shared static one, since
                    // SimpleDateFormat is not thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Iterate spatial data


                    while (!c.isAfterLast()) {

                        // The library Waypoint only carries lat, lng and elevation into the
                        // WayPoint built below.
                        point = new Waypoint();

                        point.setLatitude( Double.valueOf(c.getString(c.getColumnIndex("lat"))) );
                        point.setLongitude( Double.valueOf(c.getString(c.getColumnIndex("lng"))) );
                        point.setElevation(Double.valueOf(c.getString(c.getColumnIndex("altitude"))));

                        Date dt = null;
                        try {
                            // On a ParseException dt stays null, and the point is still added with
                            // no time.
                            dt = sdf.parse(c.getString(c.getColumnIndex("at")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A null heart_rate column becomes 0; otherwise the text is parsed as an
                        // int.
                        WayPoint wayPoint = new WayPoint(point.getLatitude(),point.getLongitude(),point.getElevation(),dt,c.getString(c.getColumnIndex("heart_rate"))!=null?Integer.valueOf(c.getString(c.getColumnIndex("heart_rate"))):0);
                        pathList.add(wayPoint);



                        c.moveToNext();
                    }
                }
                if (c != null) c.close();
                GpxWriter  gpx = new GpxWriter();
                gpx.writePath(file, "Runtracker pro",pathList);
                // Runs on this same background thread after writePath returns, with the file's
                // absolute path and the chosen type.
                new SendActivityToStravaPost(mContext).uploadInBackground(file.getAbsolutePath(),type);

                return null;
            }

        };

        mimportTask.execute((Void)null, (Void)null, (Void)null);
    }
    /**
     * Builds a GPX through GPXParser instead of GpxWriter: one named Track in a set, with the rows
     * as track points that carry time but no heart rate.
     */
    private void writeToStravas(final File file,final String type) {
        mimportTask = new AsyncTask<Void, Integer, Integer>() {


            protected Integer doInBackground(Void ... arg0) {
                FileOutputStream out = null;
                GPXParser parser = null;
                GPX gpx = null;
                try {
                    // Creates the file and opens the stream first. An IOException here prints a
                    // stack trace and ends the task with no upload.
                    file.createNewFile();
                    parser = new GPXParser();
                    out = new FileOutputStream(file);
                    gpx = new GPX();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // Write point for point


                Cursor c = null;
                try {
                    // Rows come in _id order, so the track points keep the order in which they
                    // were stored.
                    c = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, track_id), null, null, null,"_id ASC");
                    int n = 0;
                    if (c != null && c.moveToFirst()) {
                        Set<Track> tracks = new HashSet<>();
                        Track track = new Track();
                        List<Waypoint> pathList  = null;
                        pathList = new ArrayList<>();
                        Waypoint point = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        int total = c.getCount();

                        // Iterate spatial data


                        while (!c.isAfterLast()) {

                            point = new Waypoint();

                            // n is raised before dividing, so with 3 rows the values are 33, 66
                            // and 100. No onProgressUpdate is overridden here, so nothing shows
                            // them.
                            publishProgress((++n * 100) / total);

                            point.setLatitude( Double.valueOf(c.getString(c.getColumnIndex("lat"))) );
                            point.setLongitude( Double.valueOf(c.getString(c.getColumnIndex("lng"))) );
                            point.setElevation(Double.valueOf(c.getString(c.getColumnIndex("altitude"))));

                            Date dt = null;
                            try {
                                dt = sdf.parse(c.getString(c.getColumnIndex("at")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // dt is null when "at" did not parse, and the point then has no time.
                            point.setTime(dt);
                            pathList.add((point));



                            c.moveToNext();
                        }
                        // The point list goes into a single track, and the set holds only that
                        // one.
                        track.setTrackPoints(pathList);
                        track.setName("RunTracker Pro");
                        tracks.add(track);
                        gpx.setTracks(tracks);

                        // Creator and version 1.1 are set only when the track has at least one
                        // row.
                        gpx.setCreator("RunTracker Pro - https://play.google.com/store/apps/details?id=com.galronor.tracking");
                        gpx.setVersion("1.1");

                    }

                    try {
                        // Parser and transform errors only print a stack trace. The stream is
                        // still closed and the upload still starts.
                        parser.writeGPX(gpx, out);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (TransformerException e) {
                        e.printStackTrace();
                    }

                    out.close();
                    new SendActivityToStravaPost(mContext).uploadInBackground(file.getAbsolutePath(),type);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on every path, including after an IOException.
                    if (c != null) c.close();
                }

                return null;
            }

        };

        mimportTask.execute((Void)null, (Void)null, (Void)null);
    }
    /**
     * Exports the track with a horizontal 0–100 progress dialog, writes all rows through GpxWriter,
     * then reports the saved path.
     */
    private void writeToFile(final File file) {
        // onPreExecute sets up a 0–100 dialog, doInBackground writes the file and posts progress,
        // and onPostExecute either returns quietly after an error or reports the saved path.
        mimportTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is built only while the activity is not finishing.
                if (!isFinishing()) {
                    pDialog = new ProgressDialog(TrackListActivity.this);
                    pDialog.setMessage("Creating...");
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.setMax(100);
                    pDialog.setProgress(0);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.show();
                }
            }

            protected Integer doInBackground(Void ... arg0) {
                FileOutputStream out = null;
                try {
                    // The stream is opened before any query, so an unwritable file is reported
                    // before any rows are read.
                    out = new FileOutputStream(file);
                } catch (IOException e) {

                    // Show error dialog box
                    runOnUiThread(new Runnable() { public void run() {
                    if (!isFinishing()) {
                           new AlertDialog.Builder(TrackListActivity.this)
                                .setMessage(getString(R.string.error_file, e.getMessage()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                    }});
                      e.printStackTrace();
                      // A null result tells onPostExecute to skip the success message.
                      return null;
                }

                // Write point for point


                Cursor c = null;
                try {
                    c = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, track_id), null, null, null,"_id ASC");
                    int n = 0;
                    GpxWriter gpx = new GpxWriter();
                    List<WayPoint> pathList = null;
                    WayPoint wp = null;
                    if (c != null && c.moveToFirst()) {
                        pathList = new ArrayList<WayPoint>();
                        Waypoint point = null;
                        // A local formatter keeps this thread off the shared static sdf.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        int total = c.getCount();

                        // Iterate spatial data


                        while (!c.isAfterLast()) {

                            point = new Waypoint();

                            // Integer percentage of rows done. With 200 rows, row 1 gives 100 /
                            // 200 = 0, row 2 gives 1, and row 200 gives 100.
                            publishProgress((++n * 100) / total);

                            point.setLatitude( Double.valueOf(c.getString(c.getColumnIndex("lat"))) );
                            point.setLongitude( Double.valueOf(c.getString(c.getColumnIndex("lng"))) );
                            point.setElevation(Double.valueOf(c.getString(c.getColumnIndex("altitude"))));

                            Date dt = null;
                            try {
                                // A failed parse leaves dt null, and the point is kept without a
                                // time.
                                dt = sdf.parse(c.getString(c.getColumnIndex("at")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A null heart_rate becomes 0 in the WayPoint.
                            wp = new WayPoint(point.getLatitude(),point.getLongitude(),point.getElevation(),dt,c.getString(c.getColumnIndex("heart_rate"))!=null?Integer.valueOf(c.getString(c.getColumnIndex("heart_rate"))):0);
                            pathList.add(wp);



                            c.moveToNext();
                        }

                    }
                    // Gets the point list, or null when there were no rows, with the file and a
                    // name label.
                    gpx.writePath(file, "Runtracker pro",pathList);

                    out.close();

                } catch (IOException e) {
                    // Any IOException while writing or closing is shown on the UI thread and ends
                    // the task with a null result.
                    runOnUiThread(new Runnable() { public void run() {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(TrackListActivity.this)
                                .setMessage(getString(R.string.error_file, e.getMessage()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                    }});
                    e.printStackTrace();
                    return null;
                } finally {
                    // Closes the cursor on success and on failure alike.
                    if (c != null) c.close();
                }

                // Any non-null result means the file was written.
                return 1;
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onProgressUpdate(Progress[])
             */
            @Override
            protected void onProgressUpdate(Integer ... s) {
                   super.onProgressUpdate(s);
                // Receives the 0–100 value from publishProgress on the UI thread.
                pDialog.setProgress(s[0]);
            }

            /*
             * (non-Javadoc)
             * @see android.os.AsyncTask#onPostExecute(Result)
             */
            @Override
            protected void onPostExecute(Integer result) {
                // The task field is cleared before any early return, so it is null after both
                // success and failure.
                mimportTask = null;
                pDialog.dismiss();
                // null: the file could not be written, as the error dialog says.
                if (result == null) return;

                if (!isFinishing()) {
                    new AlertDialog.Builder(TrackListActivity.this)
                            .setMessage(getString(R.string.data_saved, file.getAbsolutePath()))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
                // The toast shows even when the activity is finishing and the dialog was skipped.
                Toast.makeText(mContext , "GPX Created successful", Toast.LENGTH_LONG).show();

            }

        };

        mimportTask.execute((Void)null, (Void)null, (Void)null);
    }


    /**
     * Returns a folder for the upload GPX file, or null when external storage is not mounted.
     */
    private File getStorageDirectory(){
        String state = null;
        try {
            // A RuntimeException leaves state null; the value is only used in the read-only
            // branch.
            state = Environment.getExternalStorageState();
        } catch (RuntimeException e) {

        }

        // Reads the storage state again instead of using state.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // Environment.MEDIA_MOUNTED is passed as the type, so the folder returned is the
                // subfolder named by that constant inside the app's external files directory.
                return getExternalFilesDir(Environment.MEDIA_MOUNTED);
            } catch (NullPointerException e) {
                return null;
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        }
        // Read-only, unmounted and failing storage states all end here with null.
        return null;
    }
}
