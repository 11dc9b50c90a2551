/*
 * Shows a scrolling list of recorded runs read from a content provider, and imports GPX tracks
 * into that provider. LoadSchedules builds the first page of up to ten runs. For each run it
 * computes distance, duration, calories and a date line from the stored points, then inserts
 * banner ad slots and hands the list to SportAdapter. LoadSchedules_rest fetches each following
 * page, using loadedRuns as the offset, whenever the list is scrolled to its end. The import path
 * starts from the options menu: a multi-select file chooser collects files, importGpx writes each
 * file's points as a new run, and the activity then restarts. mSports, loadedRuns, userid, pDialog
 * and the static start and end positions are shared by these tasks, so onCreate must set up the
 * content resolver and units before any task runs.
 */
package com.dranono.recyclerview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dranono.recyclerview.utils.DividerItemDecoration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.obsez.android.lib.filechooser.ChooserDialog;
import com.galronor.tracking.Common;
import com.galronor.tracking.NetworkUtil;
import com.galronor.tracking.R;
import com.galronor.tracking.SettingsActivity;
import com.galronor.tracking.feedback.DataProvider;
import com.galronor.tracking.heart_rate_monitor.HeartRateMonitor;
import com.stock.trackportfolios.FileChooser;
import com.stock.trackportfolios.HeartrateExtensionParser;
import com.stock.trackportfolios.StatisticUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xml.sax.SAXException;

/**
 * Implements SportAdapter.Callback so the adapter can ask for a reload through
 * onEmptyViewRetryClick.
 */
public class MainActivity extends AppCompatActivity implements SportAdapter.Callback {

    /**
     * Spacing for ad slots in addBannerAds: a slot goes at every list index that is a positive
     * multiple of this value, with indices counted after earlier insertions.
     */
    public static final int ITEMS_PER_AD = 3;
    /**
     * Ad unit id given to every AdView this activity creates, in prepareDemoContent and
     * addBannerAds.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Application context, set in onCreate and used for the resolver, toasts, intents and
     * connectivity checks; dialogs need an activity, so they are built with MainActivity.this
     * instead.
     */
    Context mContext;

    @BindView(R.id.mRecyclerView)
    RecyclerView mRecyclerView;
    AdView adView;

    /**
     * Assigned in onCreate before setUp starts the first loader; every query and insert in the
     * background tasks goes through it.
     */
    ContentResolver cr=null;

    LinearLayoutManager mLayoutManager;
    SportAdapter mSportAdapter;
    /**
     * Rows for the adapter, mixing Sport items and AdView slots, hence Object. LoadSchedules
     * appends to it and returns this same list, while LoadSchedules_rest replaces it with a fresh
     * list for each page.
     */
    ArrayList<Object> mSports = new ArrayList<>();
    //dados do track
    static private LatLng initPos;
    /**
     * Together with initPos, holds the first and last point of the run being summarised. Both are
     * static and overwritten for every run, so they only mean something while a single Sport is
     * being built.
     */
    static private LatLng finalPos;

    /**
     * One dialog reference shared by LoadSchedules and both import tasks; each task creates its
     * dialog in onPreExecute and dismisses whatever dialog the field holds when it finishes.
     */
    private ProgressDialog pDialog;

    /**
     * Both loaders lower it to the smallest run id they have seen. Ids at or above this initial
     * value never lower it.
     */
    String userid = "32766";
    /**
     * Runs loaded so far; LoadSchedules_rest asks for the ones after them.
     */
    int loadedRuns = 0;
    /**
     * Unit suffix appended to the distance text; this initial value stays only if
     * setConversionUnits is never reached in onCreate.
     */
    private String unidade = "\nkilometers";

    /**
     * Factor from meters to the display unit, multiplied into each run's haversine total;
     * setConversionUnits replaces this initial value.
     */
    static private float _distanceConversion = 1.1f;

    /**
     * Last import task started; each import task's onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Integer, Integer> mimportTask;
    private EditText edittext;
    ArrayList<String> paths = new ArrayList<String>();
    /**
     * Shared by the import tasks. importGpx stores the file count and importGpxPerFile the point count.
     */
    int count=0;
    /**
     * Waypoint iterator set by the import methods just before the points are walked; the task in
     * importGpxPerFile reads it when the task runs, not when it is created.
     */
    Iterator <Waypoint> wp=null;
    /**
     * Path of a GPX file picked through onActivityResult.
     */
    String gpxFile="";
    /**
     * Request codes that let onActivityResult tell the single-file chooser result from the
     * multi-file result.
     */
    private static final int REQUEST_CSV= 2;
    private static final int REQUEST_GPX= 4;
    /**
     * Intent extra key under which a serialized ArrayList<File> arrives for REQUEST_GPX.
     */
    private static final String FILES_TO_UPLOAD = "upload";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_recy);
        mContext = getApplicationContext();


        // Common.getConversionUnits() is parsed with Integer.valueOf; if the call or the parse
        // throws, the exception is dropped and the initial unit fields stay in effect.
        try {

            // A stored "0" selects miles and any other integer selects kilometers.
            setConversionUnits(Integer.valueOf(Common.getConversionUnits()));


        }
        catch (Exception ex){

        }
        cr = mContext.getContentResolver();



        // Views must be bound before setUp, because setUp configures mRecyclerView, which
        // ButterKnife fills in here.
        ButterKnife.bind(this);
        setUp();
    }

    private void setUp() {
        // Sets up a vertical layout, default animations, a divider, an adapter that starts empty
        // and a paging scroll listener. The adapter is attached to the view only later, in the
        // loaders' onPostExecute.
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        Drawable dividerDrawable = ContextCompat.getDrawable(this, R.drawable.divider_drawable);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(dividerDrawable));
        mSportAdapter = new SportAdapter(new ArrayList<>());
        mSportAdapter.setCallback(this);


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the last row is fully shown, and the idle
                // check waits until scrolling has stopped, so the next page is requested once the
                // list has settled at its end.
                if(!recyclerView.canScrollVertically(1)) {
                    if(newState==RecyclerView.SCROLL_STATE_IDLE) {
                        Log.d("-----", "end "+userid);
                        // The != compares the String references, not their text; when the check
                        // passes, LoadSchedules_rest requests the page after the loadedRuns runs
                        // already shown.
                        if(userid !="1" )
                            new LoadSchedules_rest().execute();
                    }
                }
            }


        });

        // The load starts only after the adapter and its callback exist, since LoadSchedules'
        // onPostExecute hands its rows to mSportAdapter.
        prepareDemoContent();
    }

    private void prepareDemoContent() {


        // Configures a banner view in the adView field, then starts the first page load;
        // onEmptyViewRetryClick runs this whole sequence again.
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);

        LoadSchedules loadSchedules = new LoadSchedules();
        loadSchedules.execute();
    }


    /**
     * Inserts AdView slots into mSports in place, and only while connectivity reports a network.
     * Each insertion shifts later items and the loop re-reads the size, so an inserted slot counts
     * toward the next multiple. With seven runs, slots land at index 3 and 6, giving r0 to r2, an
     * ad, r3 and r4, an ad, then r5 and r6.
     */
    private void addBannerAds() {
        // Loop through the items array and place a new banner ad in every ith position in
        // the items List.
        for (int i = 0; i < mSports.size(); i++) {
            // i > 0 keeps a slot off the top of the list; connectivity is checked again for every
            // candidate index.
            if (i % ITEMS_PER_AD == 0 && i>0) { if(NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED)
            {      final AdView adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(AD_UNIT_ID);
                mSports.add(i, adView);
            }}
        }
    }


    /**
     * Starts a load for every AdView at or after index and passes over Sport rows; an index past
     * the end returns at once. The listener below only logs, so a banner that fails keeps its slot
     * in the list.
     */
    private void loadBannerAd(final int index) {
        Log.e("MainActivity","indice "+index);
        if (index >= mSports.size()) {
            return;
        }
        Log.e("MainActivity","indice "+index+" Load");

        for(int i= index; i < mSports.size();i++){
            Object item = mSports.get(i);
            if (item instanceof AdView) {
                AdView adView = (AdView) item;

                // Each call sets a new listener and issues a fresh ad request for every AdView it
                // reaches, including ones loaded by an earlier call.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.e("MainActivity","indice "+index+" Load");

                    }

                    public void onAdFailedToLoad(int errorCode) {
                        Log.e("MainActivity", "The previous banner ad failed to load. Attempting to"
                                + " load the next banner ad in the items list.");
                    }
                });

                // Load the banner ad.
                adView.loadAd(new AdRequest.Builder().build());
            }
        }

    }




    /**
     * Great-circle distance in meters between two points given in degrees, by the haversine
     * formula on a sphere of radius 6371000 m; theta is latitude and phi is longitude. Example:
     * two points 0.001° of latitude apart on one meridian give deltaTheta ≈ 1.745e-5 rad, a ≈
     * 7.6e-11, c ≈ 1.745e-5, so about 111.2 m.
     */
    public double haversineGreatCircleDistance(double lat1,double lon1,double lat2,double lon2)
    {
        //radius in meters
        double R = 6371000;
        double theta1 = Math.toRadians(lat1);
        double phi1 = Math.toRadians(lon1);
        double theta2 = Math.toRadians(lat2);
        double phi2 = Math.toRadians(lon2);
        double deltaTheta = theta2 - theta1;
        double deltaPhi = phi2 - phi1;
        double a = Math.pow(Math.sin(deltaTheta/2),2) + Math.cos(theta1) * Math.cos(theta2) * Math.pow(Math.sin(deltaPhi/2),2);
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }

    /**
     * Sets the meters-to-unit factor and the suffix together, so the distance text and its unit
     * always match. Example: 5000 m shows as 5.00 km, or as 5000 / 1609.344 ≈ 3.107 mi, which
     * prints as 3.10 after the loaders floor it to two decimals.
     */
    public void setConversionUnits(int conversionUnits) {
        //MainActivity: conversionUnits = 0 -> units in miles
        //MainActivity: conversionUnits = 1 -> units in kmeters

        if(conversionUnits == 0) {
            _distanceConversion = 1/1609.344f;
            unidade = " mi";
        }
        else {
            _distanceConversion = 1/1000f;
            unidade = " km";
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainport, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The superclass result is ignored; the method returns true at the end for every item,
        // including ids this switch does not handle.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_settings: {
                Intent intent = new Intent(mContext, SettingsActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.camid: {

                Intent intent = new Intent(mContext, HeartRateMonitor.class);
                startActivity(intent);
            }
              break;
              case R.id.smsfromcsv: {
                // Browsing starts in the app's external files directory; if its canonical path
                // cannot be read, root keeps its initial value.
                File f = getExternalFilesDir(null);
                String root = "";
                try {
                    root = f.getCanonicalPath();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }


                // files collects the picked files across clicks. onDismiss turns them into paths
                // for importGpx and returns when the list is empty, so clearing the list first
                // makes a dismissal import nothing.
                final ArrayList<File> files = new ArrayList<>();
                final ChooserDialog dialog = new ChooserDialog(this);
                final Runnable onDismiss = new Runnable() {
                    @Override
                    public void run() {
                        if (files.isEmpty()) {
                            return;}
                        ArrayList <String> p=new ArrayList<>();
                        Iterator iterator = files.iterator();
                        while (iterator.hasNext()) {

                            File file = (File) iterator.next();
                            p.add(file.getAbsolutePath());
                        }
                        importGpx(p);
                    }
                };
                // From API 17 the chooser's dismiss listener runs onDismiss however the dialog
                // closes; in the older branch each exit handler below calls onDismiss itself after
                // dismissing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dialog
                            .enableOptions(true)
                            .withFilter(false, false)
                            .withStartFile(root)
                            .withResources(R.string.smsfromcsvstring, R.string.new_folder_ok, R.string.dialog_cancel)
                            .withOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    onDismiss.run();
                                }
                            })
                            .withOnLastBackPressedListener(new ChooserDialog.OnBackPressedListener() {
                                @Override
                                public void onBackPressed(AlertDialog dialog) {
                                    // Back and Cancel empty the selection before dismissing, so
                                    // the dismiss listener finds no files and no import starts.
                                    files.clear();
                                    dialog.dismiss();
                                }
                            })
                            .withNegativeButtonListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    files.clear();
                                    dialog.dismiss();
                                }
                            })
                            .withChosenListener(new ChooserDialog.Result() {
                                @Override
                                public void onChoosePath(String path, File pathFile) {
                                    // Choosing a directory closes the chooser, and the dismiss
                                    // listener then imports whatever files were ticked so far.
                                    if (pathFile.isDirectory()) {
                                        dialog.dismiss();
                                        return;
                                    }
                                    // Tapping a file toggles it: remove succeeds for a file
                                    // already picked, otherwise the file is added, so each file
                                    // appears at most once.
                                    if (!files.remove(pathFile)) {
                                        files.add(pathFile);
                                    }
                                }
                            })
                            .enableMultiple(true)
                            .build()
                            .show();
                } else {
                    dialog
                            .enableOptions(true)
                            .withFilter(false, false)
                            .withStartFile(root)
                            .withResources(R.string.smsfromcsvstring, R.string.new_folder_ok, R.string.dialog_cancel)
                            .withOnLastBackPressedListener(new ChooserDialog.OnBackPressedListener() {
                                @Override
                                public void onBackPressed(AlertDialog dialog) {
                                    // With files cleared first, the direct onDismiss call returns
                                    // without importing.
                                    files.clear();
                                    dialog.dismiss();
                                    onDismiss.run();
                                }
                            })
                            .withNegativeButtonListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    files.clear();
                                    dialog.dismiss();
                                    onDismiss.run();
                                }
                            })
                            .withChosenListener(new ChooserDialog.Result() {
                                @Override
                                public void onChoosePath(String path, File pathFile) {
                                    // In this branch a directory choice imports the ticked files
                                    // by calling onDismiss directly.
                                    if (pathFile.isDirectory()) {
                                        dialog.dismiss();
                                        onDismiss.run();
                                        return;
                                    }
                                    if (!files.remove(pathFile)) {
                                        files.add(pathFile);
                                    }
                                }
                            })
                            .enableMultiple(true)
                            .build()
                            .show();
                }
            }
            break;
            case R.id.statistic: {

                Intent intent = new Intent(mContext, StatisticUI.class);
                startActivity(intent);
            }
            break;


        }
        return true;
    }
    public void getfileCSVSMS(View v)
    {
        // Opens the FileChooser activity; its answer comes back to onActivityResult under
        // REQUEST_CSV.
        Intent intent = new Intent(MainActivity.this, FileChooser.class);
        startActivityForResult(intent, REQUEST_CSV);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CSV expects file name and directory extras and keeps only GPX picks; REQUEST_GPX
        // receives a list of files.
        if (requestCode == REQUEST_CSV) {
            if(resultCode==RESULT_OK){
                String filename =data.getStringExtra("GetFileName");
                if (edittext != null)
                    edittext.setText(filename);
                // The last three characters are compared exactly, so "gpx" and "GPX" pass while
                // mixed case such as "Gpx" is refused with a toast.
                String extension = filename.substring(filename.length()-3);
                if("GPX".equals(extension)||"gpx".equals(extension)){
                    // The full path is rebuilt from the GetPath and GetFileName extras, joined by
                    // a slash.
                    gpxFile =data.getStringExtra("GetPath")+"/"+data.getStringExtra("GetFileName");
                }

                else{
                    Toast.makeText(mContext,getString(R.string.file_not_supported),Toast.LENGTH_LONG).show();
                }
            }

        }
        else {
            if (requestCode == REQUEST_GPX) {
                // When several files come back, only the last file's path remains in gpxFile.
                final ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra(FILES_TO_UPLOAD);
                Iterator iterator=files.iterator();
                while (iterator.hasNext()) {

                    File file=(File) iterator.next();
                    gpxFile=file.getAbsolutePath().toString();
                }
            }
        }
    }


    /**
     * Imports each GPX file as a new run in one background task, behind a 0–100 progress bar that
     * advances per file. Progress is i*100/count with count the number of paths, so four paths
     * read 25, 50, 75 and 100. A file that fails to parse or has no track is skipped without
     * advancing i. At the end the task shows the count, then restarts MainActivity so the list
     * reloads from the provider.
     */
    public void importGpx(final ArrayList <String> gpxPaths){

        mimportTask = new AsyncTask<Void, Integer, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //Progress Dialog
                if (!isFinishing()) {
                    pDialog = new ProgressDialog(MainActivity.this);
                    pDialog.setMessage(getResources().getString(R.string.Loading));
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.setMax(100);
                    pDialog.setProgress(0);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pDialog.show();}
            }


            @Override
            protected Integer doInBackground(Void... params) {
                GPXParser p=new GPXParser();

                HeartrateExtensionParser hrp = new HeartrateExtensionParser();

                p.addExtensionParser(hrp);
                // count is the shared field, overwritten here with the number of files before the
                // loop divides by it.
                count=gpxPaths.size();

                int i=0;
                for (String gpxPath:gpxPaths) {
                    try {

                        // Failures to open or parse a file land in the catch blocks below, and the
                        // loop moves on to the next path.
                        HashSet<Track> track = p.parseGPX(new FileInputStream(gpxPath)).getTracks();
                        if (track != null) {

                            // only the first track of each file is imported
                            Iterator<Track> trackIterator = track.iterator();
                            if (trackIterator.hasNext())
                            {
                                Track t = trackIterator.next();

                                // Only the first track from the HashSet is taken; HashSet has no
                                // order, so when a file has several tracks, which one is imported
                                // is not fixed.
                                wp = t.getTrackPoints().iterator();


                                // One ContentValues is reused for every insert; every key is put
                                // again for each point, so no value carries over from the previous
                                // point.
                                ContentValues values = new ContentValues();
                                int USERID=0;
                                Cursor cursor;
                                // The new run id is one above the userid of the row with the
                                // largest _id; an empty table leaves 0. The query runs once per
                                // file, after the previous file's inserts, so successive files get
                                // successive ids unless a file inserted nothing.
                                cursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");

                                if (cursor.moveToLast())
                                {
                                    USERID = Integer.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                                    USERID++;
                                    Log.d("USERIDAdvanceLocation","USERID: "+USERID);
                                }
                                cursor.close();
                                long primeiro_tempo=0;
                                while (wp.hasNext()) {
                                    Waypoint waypoint = wp.next();
                                    Integer HR = (Integer)waypoint.getExtensionData(hrp.getId());
                                    // The first waypoint only fixes the time origin, taken from
                                    // its own time or from now when it has none, and is not
                                    // stored. Each later point stores whole seconds since that
                                    // origin; a point 95500 ms after it stores "95".
                                    if(primeiro_tempo==0)
                                    {
                                        primeiro_tempo=(new Date()).getTime();
                                        if(waypoint.getTime()!=null)
                                            primeiro_tempo=(waypoint.getTime()).getTime();
                                    } else {

                                        // Raises an empty-table id of 0 to 1; after this USERID
                                        // cannot be 0, so the check before insert always passes.
                                        if (USERID == 0)
                                            USERID = 1;

                                        if (waypoint.getTime() != null)
                                            values.put("time", String.valueOf( ((waypoint.getTime()).getTime() - primeiro_tempo) / 1000));
                                        else
                                            values.put("time", String.valueOf((new Date().getTime() - primeiro_tempo) / 1000));

                                        values.put("lat", String.valueOf(waypoint.getLatitude()));

                                        values.put("lng",String.valueOf(waypoint.getLongitude()));
                                        values.put("altitude",String.valueOf(waypoint.getElevation()));


                                        values.put("userid", String.valueOf(USERID));


                                        // usar dados do gpx para datatime

                                        if (waypoint.getTime() != null)
                                            values.put("at", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(waypoint.getTime()));
                                        else
                                            values.put("at", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));


                                        // Heart rate comes from the extension parser registered on
                                        // p; when a point has none, the column is stored as SQL
                                        // NULL.
                                        if (HR != null)
                                            values.put("heart_rate", String.valueOf(HR));
                                        else
                                            values.putNull("heart_rate");

                                        if (USERID != 0)
                                            cr.insert(DataProvider.CONTENT_URI_MESSAGES, values);
                                    }
                                }
                                // i counts files whose first track was walked, including tracks
                                // that had no points to store.
                                i++;
                                publishProgress ( (i*100/count) );

                            }

                        } else {
                            // doInBackground runs off the main thread, so the toast is posted to
                            // the main thread with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(mContext, "Wrong file", Toast.LENGTH_LONG).show();
                                }
                            });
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
                return  i;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                // Progress values arrive on the main thread in the order they were published.
                pDialog.setProgress(progress[0]);
            }


            @Override
            protected void onPostExecute(Integer result) {
                mimportTask = null;
                pDialog.dismiss();

                Toast.makeText(mContext, result+" GPX Imported successful", Toast.LENGTH_LONG).show();
                // Finishing and starting a new MainActivity rebuilds the list from the provider;
                // the new instance starts over with its initial loadedRuns and userid.
                finish();
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
            }


        };

        mimportTask.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Parses each path on the calling thread, then starts a separate background task for every
     * file with a track; that task stores the track's points as a new run. count and wp are fields
     * set just before each task is started and read by that task when it runs. Progress here is
     * per point: with 200 points the bar reads 0 at the first point, 50 at the hundredth and 100
     * at the last.
     */
    public void importGpxPerFile(ArrayList <String> gpxPaths){



        GPXParser p=new GPXParser();

        HeartrateExtensionParser hrp = new HeartrateExtensionParser();

        p.addExtensionParser(hrp);

        for (String gpxPath:gpxPaths) {
            try {

                HashSet<Track> track = p.parseGPX(new FileInputStream(gpxPath)).getTracks();
                if (track != null) {

                    // only the first track of each file is imported
                    Iterator<Track> trackIterator = track.iterator();
                    if (trackIterator.hasNext())
                    {
                        Track t = trackIterator.next();
                        count =t.getTrackPoints().size();
                        wp = t.getTrackPoints().iterator();

                        //Progress Dialog

                        mimportTask = new AsyncTask<Void, Integer, Integer>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                //Progress Dialog
                                if (!isFinishing()) {
                                    pDialog = new ProgressDialog(MainActivity.this);
                                    pDialog.setMessage(getResources().getString(R.string.Loading));
                                    pDialog.setIndeterminate(false);
                                    pDialog.setCancelable(false);
                                    pDialog.setMax(100);
                                    pDialog.setProgress(0);
                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    pDialog.show();}
                            }

                            @Override
                            protected Integer doInBackground(Void... params) {
                                ContentValues values = new ContentValues();
                                int USERID=0;
                                Cursor cursor;
                                // Same id rule as importGpx: one above the userid of the row with
                                // the largest _id, raised to 1 for an empty table.
                                cursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");

                                if (cursor.moveToLast())
                                {
                                    USERID = Integer.valueOf(cursor.getString(cursor.getColumnIndex("userid")));
                                    USERID++;
                                    Log.d("USERIDAdvanceLocation","USERID: "+USERID);
                                }
                                cursor.close();
                                long primeiro_tempo=0;
                                int i = 0;
                                while (wp.hasNext()) {
                                    Waypoint waypoint = wp.next();
                                    Integer HR = (Integer)waypoint.getExtensionData(hrp.getId());
                                    // Counting before the first-point check means every point
                                    // advances the bar, including the first one, which is not
                                    // stored.
                                    i++;
                                    publishProgress ( (i*100/count) );
                                    if(primeiro_tempo==0)
                                    {
                                        primeiro_tempo=(new Date()).getTime();
                                        if(waypoint.getTime()!=null)
                                            primeiro_tempo=(waypoint.getTime()).getTime();
                                    }
                                    else
                                    {

                                        if (USERID == 0)
                                            USERID = 1;

                                        if (waypoint.getTime() != null)
                                            values.put("time", String.valueOf( ((waypoint.getTime()).getTime() - primeiro_tempo) / 1000));
                                        else
                                            values.put("time", String.valueOf((new Date().getTime() - primeiro_tempo) / 1000));

                                        values.put("lat", String.valueOf(waypoint.getLatitude()));

                                        values.put("lng",String.valueOf(waypoint.getLongitude()));
                                        values.put("altitude",String.valueOf(waypoint.getElevation()));


                                        values.put("userid", String.valueOf(USERID));


                                        // usar dados do gpx para datatime

                                        if (waypoint.getTime() != null)
                                            values.put("at", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(waypoint.getTime()));
                                        else
                                            values.put("at", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));


                                        if (HR != null)
                                            values.put("heart_rate", String.valueOf(HR));
                                        else
                                            values.putNull("heart_rate");

                                        if (USERID != 0)
                                            cr.insert(DataProvider.CONTENT_URI_MESSAGES, values);

                                    }
                                }




                                return null;
                            }

                            @Override
                            protected void onProgressUpdate(Integer... progress) {
                                super.onProgressUpdate(progress);
                                pDialog.setProgress(progress[0]);
                            }


                            @Override
                            protected void onPostExecute(Integer exists) {
                                mimportTask = null;
                                pDialog.dismiss();

                                // Each finished task shows a fixed message and restarts the
                                // activity, which then reloads the list.
                                Toast.makeText(mContext, "GPX Imported successful", Toast.LENGTH_LONG).show();
                                finish();
                                Intent intent = new Intent(mContext, MainActivity.class);
                                startActivity(intent);
                            }


                        };

                        mimportTask.execute((Void) null, (Void) null, (Void) null);
                    }

                } else {
                    // The toast is made directly here, because this loop runs outside any
                    // background task.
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



    @Override
    public void onEmptyViewRetryClick() {
        // Adapter callback that repeats the initial load, creating a new AdView and starting
        // LoadSchedules again.
        prepareDemoContent();
    }



    /**
     * Loads the first page of up to ten runs behind a blocking progress dialog and turns each
     * run's stored points into a Sport row. It then inserts ad slots and attaches the adapter.
     */
    private class LoadSchedules extends AsyncTask<Void, Void, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Progress Dialog
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage(getResources().getString(R.string.Loading));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses the dialog.
            pDialog.setCancelable(false);
            pDialog.show();
        }






        @Override
        protected ArrayList<Object> doInBackground(Void... arg0) {
            Cursor cursor;
            int count=0;

            // The selection closes the WHERE parenthesis and opens "GROUP BY (userid", relying on
            // the selection being wrapped in parentheses when the SQL is built, so each run comes
            // back as one row. The sort string also carries LIMIT 10. Sorting the at text
            // descending puts the latest runs first in the yyyy-MM-dd HH:mm:ss form.
            cursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, "0 == 0" + ") GROUP BY (userid", null, "at DESC, _id " + " LIMIT 10");

            ArrayList <LatLng> points;
            while (cursor.moveToNext())
            {HashMap<String, String> runFields = new HashMap<String, String>();
                long tempo =0;
                points = new ArrayList <LatLng> ();

                String userid = cursor.getString(cursor.getColumnIndex("userid"));

                // Keeps the smallest id seen in this page.
                if(Integer.parseInt(userid) <Integer.parseInt(MainActivity.this.userid)) {
                    MainActivity.this.userid=userid;
                }
                double distance=0.0;
                double lat0=0.0,lng0=0.0;
                // Second query: all points of this run in insertion order, through the provider
                // URI with the run id appended as a path segment.
                Cursor cursor2 = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, userid),null,null,null,"_id ASC");
                while (cursor2.moveToNext()) {
                    // A lat0 of 0.0 means no point has been read yet. The first point sets the
                    // start and initPos, and each later point adds its haversine distance from the
                    // one before; points 100 m and then 150 m apart sum to 250 m.
                    if(lat0==0.0){
                        lat0= Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat")));
                        lng0=Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng")));
                        initPos = new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))), Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    }
                    else{
                        distance =distance+haversineGreatCircleDistance(lat0,lng0,Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))), Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                        lat0= Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat")));
                        lng0=Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng")));

                    }
                    LatLng point=new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))),Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    points.add(point);
                    finalPos = new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))), Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    // time is overwritten on every row, leaving the last point's seconds since the
                    // start as the run's duration.
                    tempo = Long.parseLong(cursor2.getString(cursor2.getColumnIndex("time")));
                }
                cursor2.close();
                // Splits seconds into h:mm:ss. Example: tempo 3725 gives seconds 5, minutes
                // (3720/60)%60 = 2 and hours 3600/3600 = 1, shown as "1:02:05".
                long seconds = tempo % 60;
                tempo -= seconds;
                long minutes = (tempo / 60) % 60;
                tempo -= minutes * 60;
                long hours = tempo / 3600;
                String dur = String.format("%d:%02d:%02d", hours, minutes, seconds);
                runFields.put("id", cursor.getString(cursor.getColumnIndex("userid")));
                // The "name" key holds the distance text: meters times the unit factor, floored to
                // two decimals. In km, 5234.7 m becomes 523.47, then 523, then "5.23 km";
                // Locale.US keeps a dot as the decimal mark.
                runFields.put("name", String.format(Locale.US, "%.2f", Math.floor(distance * 100 * _distanceConversion)/100) + unidade );
                runFields.put("duration", dur +" "+getResources().getString(R.string.duration));
// Calories are weight × 1.036 × distance in the display unit, rounded; the miles branch first
// multiplies the weight by 0.453592, the pounds-to-kilograms factor. Example in km: weight 70 and
// 523 hundredths of a km give 70 × 1.036 × 523 / 100 ≈ 379.3, shown as 379.
if(Integer.parseInt(Common.getConversionUnits())==0) // miles
                runFields.put("calories", Math.round(Double.parseDouble(Common.getweightUnits()) *0.453592 * 1.036 *
                        Math.floor(distance * 100 * _distanceConversion) / 100) + " "+getResources().getString(R.string.calories));
                else // km

                    runFields.put("calories", Math.round(Double.parseDouble(Common.getweightUnits()) * 1.036 *
                            Math.floor(distance * 100 * _distanceConversion) / 100) + " "+getResources().getString(R.string.calories));
                // The date line uses the at value of the run's first point; a run with no points
                // falls back to the at of the grouped row.
                cursor2 = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, cursor.getString(cursor.getColumnIndex("userid"))), null, null, null, "_id ASC");
                String dateTime;
                if (cursor2.moveToFirst()) {
                    dateTime = cursor2.getString(cursor2.getColumnIndex("at"));
                    cursor2.close();
                } else {
                    dateTime = cursor.getString(cursor.getColumnIndex("at"));
                }
                HashMap<String,String> map = getDateFormated(dateTime);

                // The "price" key holds the date line: the date, a tab, then the weekday and
                // time-of-day label.
                runFields.put("price", map.get("data") + "\t" + map.get("hora"));
                if (count==0) {
                    NetworkUtil.getConnectivityStatus(mContext);
                }
                if (count % ITEMS_PER_AD ==0 && count>0 ) {
                    NetworkUtil.getConnectivityStatus(mContext);
                }

                // initPos and finalPos hold this run's ends here; for a run with no points they
                // still hold the previous run's values.
                mSports.add(new Sport("imagem",runFields.get("duration")+" "+runFields.get("calories"),runFields.get("price"),runFields.get("name"),runFields.get("id"),points,initPos,finalPos));
                count++;

            }
            // loadedRuns advances by the runs just read, so the next page's OFFSET starts after
            // them.
            loadedRuns += count;
            NetworkUtil.getConnectivityStatus(mContext);

            cursor.close();

            // Returns mSports itself, so the list built here, the one addBannerAds edits and the
            // one handed to the adapter are the same object.
            return mSports;
        }


        @Override
        protected void onPostExecute(final ArrayList<Object> result) {
            pDialog.dismiss();

            // onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Update UI
                    addBannerAds();
                    loadBannerAd(0);
                    mSportAdapter.addItems(result);
                    mRecyclerView.setAdapter(mSportAdapter);
                }
            });

        }




        /**
         * Splits a yyyy-MM-dd HH:mm:ss string into a date text and a label of weekday plus time of
         * day. "data" becomes day-month-year with the month number swapped for a short name, so
         * month "03" gives dd-Mar-yyyy. Precondition: s must hold a space followed by the time,
         * because dt[1] is read without a check.
         */
        private HashMap<String,String> getDateFormated(String s) {
            HashMap<String,String> retorno = new HashMap<>();
            HashMap<String,String> meses = new HashMap<>();
            // yyyy-MM-dd HH:mm:ss
            String[] dt = s.split(" ");
            String [] dta = dt[0].split("-");
            String[] hr = dt[1].split(":");

            meses.put("01","Jan");
            meses.put("02","Fev");
            meses.put("03","Mar");
            meses.put("04","Apr");
            meses.put("05","May");
            meses.put("06","Jun");
            meses.put("07","Jul");
            meses.put("08","Aug");
            meses.put("09","Sep");
            meses.put("10","Oct");
            meses.put("11","Nov");
            meses.put("12","Dec");

            retorno.put("data",dta[2]+"-"+meses.get(dta[1])+"-"+dta[0]);


            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dayNeeded="";
            Date resultdate=null;
            try {
                // parse reads only the leading yyyy-MM-dd and ignores the time after it. The
                // pattern then switches to EEEE to print the full weekday name in the default
                // locale; if parsing fails, the weekday stays empty.
                resultdate = format.parse(s);
                format.applyPattern("EEEE");
                dayNeeded = format.format(resultdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An hour outside 0–23 matches no bucket, leaving "hora" unset, and the caller then
            // appends the text null.
            int hora = Integer.valueOf(hr[0]);
            // Hour buckets: 5–12 morning, 13–17 afternoon, 18–21 evening, 22–23 and 0–4 night.
            if ( hora >=5 && hora <=12) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.MorningRun));
            } else if (hora > 12 && hora <=17) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.AfternoonRun));
            } else if (hora > 17 && hora <=21) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.EveningRun));
            } else if (hora > 21 && hora <= 23) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.NightRun));
            } else if (hora >= 0 && hora <= 4) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.NightRun));
            }


            return retorno;
        }

    }

    /**
     * Loads the next 10 runs after those loaded when the list is scrolled to its end.
     */
    private class LoadSchedules_rest extends AsyncTask<Void, Void, ArrayList<Object>> {

        @Override
        protected void onPreExecute() {
            // No dialog is shown here, so the list stays usable while a further page loads.
            super.onPreExecute();


        }






        @Override
        protected ArrayList<Object> doInBackground(Void... arg0) {
            Cursor cursor;
            int count=0;
            // Same parenthesis trick and the same order as the first page, so the OFFSET, bound
            // to the argument, skips exactly the runs already loaded.
            String[] selectionArgs={Integer.toString(loadedRuns)};
            cursor = cr.query(DataProvider.CONTENT_URI_MESSAGES, null, "0 == 0" +") GROUP BY (userid", selectionArgs, "at DESC, _id LIMIT 10 OFFSET ?");
            // A fresh list per page: only this page's runs are returned and appended by the
            // adapter, so earlier rows are not added twice.
            mSports=new ArrayList<Object>();


            ArrayList<LatLng> points;
            while (cursor.moveToNext())
            {
                HashMap<String, String> runFields = new HashMap<String, String>();
                long tempo=0;
                points=new ArrayList <LatLng>();

                String userid = cursor.getString(cursor.getColumnIndex("userid"));

                if(Integer.parseInt(userid) <Integer.parseInt(MainActivity.this.userid)){
                    MainActivity.this.userid=userid;
                }
                double distance=0.0;
                double lat0=0.0,lng0=0.0;
                Cursor cursor2 = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, userid),null,null,null,"_id ASC");
                // Same per-run computation as LoadSchedules: distance summed over consecutive
                // points, and duration taken from the last point's time.
                while (cursor2.moveToNext()) {

                    if(lat0==0.0){ lat0= Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat")));
                        lng0=Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng")));
                        initPos=new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))),Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    }
                    else{ distance =distance+haversineGreatCircleDistance(lat0,lng0,Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))), Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                        lat0= Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat")));
                        lng0=Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng")));

                    }
                    LatLng point=new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))),Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    points.add(point);
                    finalPos=new LatLng(Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lat"))),Double.parseDouble(cursor2.getString(cursor2.getColumnIndex("lng"))));
                    tempo=Long.parseLong(cursor2.getString(cursor2.getColumnIndex("time")));
                }
                cursor2.close();
                long seconds = tempo %60;
                tempo -= seconds;
                long minutes = (tempo /60) % 60;
                tempo -= minutes * 60;
                long hours = tempo / 3600;
                String dur=String.format("%d:%02d:%02d", hours, minutes, seconds);
                runFields.put("id", cursor.getString(cursor.getColumnIndex("userid")));
                // Same two-decimal floor as the first page; the Double.valueOf wrapping leaves the
                // value unchanged.
                runFields.put("name", String.format(Locale.US, "%.2f", (Double.valueOf(Math.floor(distance * 100 * _distanceConversion)) / 100)) + unidade );
                    runFields.put("duration",dur+" "+getResources().getString(R.string.duration));
                    if(Integer.parseInt(Common.getConversionUnits())==0) // miles
                        runFields.put("calories", Math.round(Double.parseDouble(Common.getweightUnits()) *0.453592 * 1.036 *
                            Math.floor(distance * 100 * _distanceConversion) / 100) + " "+getResources().getString(R.string.calories));
                    else // km

                        runFields.put("calories", Math.round(Double.parseDouble(Common.getweightUnits()) * 1.036 *
                                Math.floor(distance * 100 * _distanceConversion) / 100) + " "+getResources().getString(R.string.calories));



                cursor2 = cr.query(Uri.withAppendedPath(DataProvider.CONTENT_URI_MESSAGES, cursor.getString(cursor.getColumnIndex("userid"))),null,null,null,"_id ASC");
                String dateTime;
                if (cursor2.moveToFirst()) {
                    dateTime = cursor2.getString(cursor2.getColumnIndex("at"));
                    cursor2.close();
                } else {
                    dateTime = cursor.getString(cursor.getColumnIndex("at"));
                }
                HashMap<String, String> map = getDateFormated(dateTime);
                runFields.put("price", map.get("data")+"\t"+map.get("hora"));


                if (count==0) {
                    NetworkUtil.getConnectivityStatus(mContext);
                }
                if (count % ITEMS_PER_AD ==0 && count>0 ) {
                    NetworkUtil.getConnectivityStatus(mContext);
                }

                mSports.add(new Sport("imagem",runFields.get("duration")+" "+runFields.get("calories"),runFields.get("price"),runFields.get("name"),runFields.get("id"),points,initPos,finalPos));
                count++;
            }
            // An empty page leaves loadedRuns unchanged, so the next scroll to the end asks for
            // the same offset again.
            loadedRuns += count;
            NetworkUtil.getConnectivityStatus(mContext);

            cursor.close();

            return mSports;
        }




        @Override
        protected void onPostExecute(final ArrayList<Object> result) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Update UI
                    if (result.size()>0) {
                        loadBannerAd(0);
                        mSportAdapter.addItems(result);
                        mRecyclerView.setAdapter(mSportAdapter);
                        // mSports is replaced after the adapter has taken the page, so no page is
                        // handed over twice.
                        mSports =new ArrayList<>();
                    }
                }
            });

        }

        /**
         * Same conversion as LoadSchedules.getDateFormated; the two must change together for the
         * date line to look the same on every page.
         */
        private HashMap<String,String> getDateFormated(String s) {
            HashMap<String,String> retorno = new HashMap<>();
            HashMap<String,String> meses = new HashMap<>();
            // yyyy-MM-dd HH:mm:ss
            String[] dt = s.split(" ");
            String [] dta = dt[0].split("-");
            String[] hr = dt[1].split(":");

            meses.put("01","Jan");
            meses.put("02","Fev");
            meses.put("03","Mar");
            meses.put("04","Apr");
            meses.put("05","May");
            meses.put("06","Jun");
            meses.put("07","Jul");
            meses.put("08","Aug");
            meses.put("09","Sep");
            meses.put("10","Oct");
            meses.put("11","Nov");
            meses.put("12","Dec");

            retorno.put("data",dta[2]+"-"+meses.get(dta[1])+"-"+dta[0]);


            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dayNeeded="";
            Date resultdate=null;
            try {
                resultdate = format.parse(s);
                format.applyPattern("EEEE");
                dayNeeded = format.format(resultdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int hora = Integer.parseInt(hr[0]);
            if ( hora >=5 && hora <=12) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.MorningRun));
            } else if (hora > 12 && hora <=17) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.AfternoonRun));
            } else if (hora > 17 && hora <=21) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.EveningRun));
            } else if (hora > 21 && hora <= 23) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.NightRun));
            } else if (hora >= 0 && hora <= 4) {
                retorno.put("hora", dayNeeded+" "+getResources().getString(R.string.NightRun));
            }


            return retorno;
        }



    }

}
