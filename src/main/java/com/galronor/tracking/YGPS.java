/*
 * Main tracking screen. A button starts and stops the GPSTracker service, and a local broadcast
 * receiver turns the service's messages into on-screen speed, distance, time, GPS quality, heart
 * rate and an animated altitude bar chart. The receiver switches on an integer code extra,
 * canGetLocation records whether the service last reported that it was tracking, and static
 * conversion factors scale every metric value before display. When the service reports a stop with
 * a JSON payload, sendToRunkeeper shows a share dialog that sends the JSON, writes the waypoints
 * as GPX and may then show an interstitial ad that ads() loaded at start. onCreate must call
 * setConversionUnits before it picks the unit labels, and the receiver it registers is
 * unregistered in onDestroy.
 */
package com.galronor.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.galronor.tracking.heart_rate_monitor.HeartRateMonitor;
import com.galronor.tracking.permitions.LocationActivity;
import com.galronor.tracking.util.AltitudeGraphReduce;
import com.stock.trackportfolios.StatisticUI;
import com.stock.trackportfolios.WayPoint;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the tracking UI; its layout comes from getLayout(), so a subclass can swap
 * the layout as long as it keeps the same view ids.
 */
public class YGPS extends Activity {
    /**
     * Passed to both notify and cancel, and also used, as the string "1234", as the notification
     * channel id.
     */
    private static final int NOTIFICATION_ID = 1234;// number to identify
    private Intent mRequestIntent;
    /**
     * Static, so the chosen units outlive this instance; 0 means imperial, and onCreate treats 1
     * as metric when it picks labels.
     */
    private static int _units = 1;
    TextView mAvgSpeedLabel;
    FrameLayout frmLayout;
    View view;
    /**
     * Scale factor each altitude bar ended its last animation at, indexed by bar; the next
     * animation starts from these so bars move on from where they stopped.
     */
    private float[] _prevValues;
    /**
     * Multiplied into the raw speed values from the service; only setConversionUnits sets it.
     */
    private static float _speedConversion;
    private static float _distanceConversion;
    static float _altitudeConversion;
    private DataView mSpeed;
    private DataView mDistance;
    DataView mTime;
    public static final String TAG = "YGPS";  // error logs
    private static final String LOG_TAG = "YGPS";  // error logs i use "YGPS" in order to disctinguished from other logs.
    Context context;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     */
    ServiceMessageReceiver mMessageReceiver;
    Button btnShowLocation;
    String jsonToSend = "";
    /**
     * True after the service sends tracking data (code -1) and false after it reports a stop (code
     * 0); heart rate broadcasts with code -6 update the screen only while this is false.
     */
    private boolean canGetLocation = false;
    /**
     * With LAUNCHES_UNTIL_PROMPT, app_launched shows the rate dialog only when at least this many
     * days have passed since the first recorded stop and at least that many stops have been
     * counted.
     */
    private static final int DAYS_UNTIL_PROMPT = 2;
    private static final int LAUNCHES_UNTIL_PROMPT = 2;
    NotificationManager notificationManager;
    private final static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Holds the last loaded interstitial; ads() sets it on load, and it is cleared when the ad is
     * dismissed, fails to show or fails to load, so showAds shows each ad at most once.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = null;
    // Receive broadcast from service
    private class ServiceMessageReceiver extends BroadcastReceiver {
        // Receive message from the broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "onReceive");
            // A missing code extra yields 0 and is handled as a service stop.
            int code = intent.getIntExtra("com.example.android.mocklocation.KEY_EXTRA_CODE1", 0);  // get the code
            switch (code) {
                // Heart rate sample from a separate source; it is shown only while GPS tracking is
                // not running, because during tracking the HEARTRATE extra of code -1 supplies the
                // value.
                case -6: // heart rate message
                    // Get data from intent
                    String hrm = intent.getStringExtra("hrm");
                    Log.d(LOG_TAG, "onReceive hrm " + hrm);
                    if (!canGetLocation) {
                        // hrm is parsed as an integer, so only a decimal integer string gets past
                        // this line; zero or negative readings leave the display unchanged.
                        if (Integer.valueOf(hrm) > 0) {
                            setHRM(hrm);
                            if (intent.hasExtra("timex")&& intent.hasExtra("inittime")) {
                                long time= Long.valueOf(intent.getStringExtra("timex"));
                                long timeinit = Long.valueOf(intent.getStringExtra("inittime"));
                                // Elapsed time is the difference between two millisecond
                                // timestamps that arrive as strings.
                                time =time-timeinit;

                                // Each field is taken with modulo, so hours wrap after 24; for
                                // example 3725000 ms gives 5 s, 2 min and 1 h, shown as 01:02:05
                                // with every field padded to two digits.
                                long seconds = (time / 1000) % 60;
                                long minutes = (time / (1000 * 60)) % 60;
                                long hours = (time / (1000 * 60 * 60)) % 24;
                                String dateFormatted = "";
                                if (hours <10){
                                    dateFormatted = "0"+hours;
                                }else{
                                    dateFormatted = ""+hours;
                                }
                                if (minutes <10){
                                    dateFormatted = dateFormatted +":0"+minutes;
                                }else{
                                    dateFormatted = dateFormatted +":"+minutes;
                                }
                                if (seconds <10){
                                    dateFormatted =dateFormatted+ ":0"+seconds;
                                }else{
                                    dateFormatted =dateFormatted+ ":"+seconds;
                                }
                                mTime.setData(dateFormatted);
                            }
                        }
                    }
                    break;
                // Service stopped: the button returns to its start state and the tracking flag is
                // cleared before the share step.
                case 0: // service stopped
                    btnShowLocation.setText(getResources().getString(R.string.START_BUTTON_START));
                    btnShowLocation.setBackgroundColor(getResources().getColor(R.color.START_START));
                    canGetLocation = false;
                    // The "provider" extra carries the activity JSON; the value "v" skips sharing,
                    // and the share dialog is offered only while a network connection exists.
                    String sendJSON = intent.getStringExtra("provider");
                    ArrayList<WayPoint> waypoints = (ArrayList<WayPoint>)intent.getSerializableExtra("strava");
                    if (!sendJSON.equals("v")){
                        if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                            sendToRunkeeper(sendJSON, waypoints);
                        }
                    }
                    break;
                // Each metric extra is optional and handled on its own, so one broadcast can
                // update any subset of the fields; every such message also forces the button into
                // its stop state.
                case -1: // service started, new tracking data
                    canGetLocation = true;
                    btnShowLocation.setText(getResources().getString(R.string.START_BUTTON_STOP));
                    btnShowLocation.setBackgroundColor(getResources().getColor(R.color.START_STOP));
                    if (intent.hasExtra("SPEED")) {
                        // The speed extra is multiplied by the speed factor; for example 5.0 times
                        // the metric factor 3.6 is shown as "18.00".
                        float speedX = intent.getFloatExtra("SPEED", 99.0F);
                        String speedInString = String.format(Locale.US, "%.2f", speedX * _speedConversion);
                        mSpeed.setData(speedInString);
                        Log.d(LOG_TAG, "onReceive speed " + speedInString);
                    }
                    if (intent.hasExtra("DISTANCE")) {
                        float distanceX = intent.getFloatExtra("DISTANCE", 99.0F);
                        // Distance is truncated, not rounded, to two decimals: 1234.5 times 100
                        // times 0.001 is 123.45, floored to 123 and shown as "1.23".
                        double distanceCal = Math.floor(distanceX * 100 * _distanceConversion) / 100;
                        String distanceInString = String.format(Locale.US, "%.2f", distanceCal);
                        mDistance.setData(distanceInString);
                        Log.d(LOG_TAG, "onReceive distance " + distanceInString);
                    }
                    if (intent.hasExtra("AVGSPEED")) {
                        float avgSpeedX = intent.getFloatExtra("AVGSPEED", 99.0F);// default is 99
                        String avgSpeedInString = String.format(Locale.US, "%.2f", avgSpeedX * _speedConversion);
                        setAvgSpeed(avgSpeedInString);
                        Log.d(LOG_TAG, "onReceive avgSpeed " + avgSpeedInString);
                    }
                    if (intent.hasExtra("ACCURACY")) {
                        float accuracy = intent.getFloatExtra("ACCURACY", 99.9F);
                        String gpsStatus="";
                        // A lower accuracy value ranks better: up to 4 is excellent, up to 6 good,
                        // up to 10 medium, and anything larger poor.
                        if (accuracy<=4.0F){
                            gpsStatus = getResources().getString(R.string.EXCELLENT);
                        } else if (accuracy<=6.0F){
                            gpsStatus = getResources().getString(R.string.GOOD);
                        }else if (accuracy<=10.0F){
                            gpsStatus = getResources().getString(R.string.MEDIUM);
                        }else {
                            gpsStatus = getResources().getString(R.string.POOR);
                        }
                        setGPSStatus(gpsStatus);
                        Log.d(LOG_TAG, "onReceive gpsStatus " + gpsStatus);
                    }
                    if (intent.hasExtra("TIME")) {
                        long time = intent.getLongExtra("TIME", 0L);
                        // TIME is in milliseconds; hours come from total seconds, while minutes
                        // start as total minutes and are reduced only after seconds have used
                        // them.
                        int seconds = (int) (time / 1000);
                        int hours = seconds / 3600;
                         int minutes = seconds / 60;
                        seconds = seconds-(minutes*60);
                        minutes = minutes-((minutes / 60)*60);
                        // Example: 3725000 ms gives 3725 s, hours 1, minutes 62, seconds 3725 -
                        // 3720 = 5 and minutes 62 - 60 = 2, shown as "1:02:05"; hours are not
                        // padded and do not wrap.
                        String dateFormatted = String.format("%d:%02d:%02d", hours, minutes, seconds);
                        mTime.setData(dateFormatted);
                        Log.d(LOG_TAG, "onReceive dateFormatted " + dateFormatted);
                    }
                    if (intent.hasExtra("ALTITUDE")) {
                        // Altitude is cast to an int, dropping the fraction, before it goes into
                        // the shared AltitudeGraphReduce singleton along with this message's TIME
                        // and DISTANCE.
                        int alt =  (int)intent.getDoubleExtra("ALTITUDE", 0.0);
                        Log.d(LOG_TAG, "onReceive altitude " + alt);
                        AltitudeGraphReduce altitudeGraphReduce = AltitudeGraphReduce.getInstance();
                        altitudeGraphReduce.addAltitude(alt, intent.getLongExtra("TIME", 0L), intent.getFloatExtra("DISTANCE", 0.0F));
                        // The singleton's reduced series and its maximum redraw the bar chart on
                        // every altitude update.
                        setAltitude(altitudeGraphReduce.getGraphData(), altitudeGraphReduce.getMax(), true);
                    }
                    if (intent.hasExtra("HEARTRATE")) {
                        int heartRateValue = intent.getIntExtra("HEARTRATE", 0);
                        setHRM(String.valueOf(heartRateValue));
                    }
                    break;
                // Neither a location nor a network service is available, so the user is offered
                // the location settings.
                case -2:
                    //No location service, no Network service.
                    //Display an error dialog box
                    showSettingsAlert();
                    break;
                // Only switches the button to its stop state; canGetLocation and the fields stay
                // as they are.
                case 1:
                    btnShowLocation.setText(getResources().getString(R.string.START_BUTTON_STOP));
                    btnShowLocation.setBackgroundColor(getResources().getColor(R.color.START_STOP));
                    break;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView has to come before any findViewById below, because every field lookup
        // depends on the inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        context = this;
        // The ads SDK is set up on its own thread so onCreate does not wait for it; the completion
        // callback does nothing.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {}
                });
            }
        };
        thread.start();
        try {
            // If the stored units can't be parsed, the exception is logged and the default
            // units, kilometres, are used.
            int units = Integer.valueOf(Common.getConversionUnits());
            setConversionUnits(units);
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e);
            setConversionUnits(1);
        }


        /**Find the altitude container*/
        frmLayout = (FrameLayout) findViewById(R.id.MAIN_ALTITUDE);
        // Units are known by this point: 1 picks the metric label and units, any other value the
        // imperial ones, while the numeric factors come from setConversionUnits.
        if(_units == 1)
        {
            mAvgSpeedLabel = (TextView) findViewById(R.id.MAIN_AVG_SPEED_LABEL);
            mAvgSpeedLabel.setText(R.string.AVG_SPEED_TEXT_METRIC);
            mSpeed = getField(R.id.speed, getResources().getString(R.string.speedString), "km/h", "#.##");
            mDistance = getField(R.id.distance, getResources().getString(R.string.dist), "km", "#.##");
        }
        else
        {
            mAvgSpeedLabel = (TextView) findViewById(R.id.MAIN_AVG_SPEED_LABEL);
            mAvgSpeedLabel.setText(R.string.AVG_SPEED_TEXT_IMPERIAL);
            mSpeed = getField(R.id.speed, getResources().getString(R.string.speedString), "mph", "#.##");
            mDistance = getField(R.id.distance, getResources().getString(R.string.dist), "miles", "#.##");
        }
        // Unlike speed and distance, time has no unit and no formatting pattern.
        mTime = getField(R.id.timezz, getResources().getString(R.string.timexStrng),"");
        view = this.getLayoutInflater().inflate(R.layout.altitudefragment, null);
        // Fourteen ones, so each bar's first animation starts from full scale; the first update
        // reads one entry per bar, so the altitude layout must hold no more than fourteen bars.
        _prevValues = new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        /** Insert the altitude graph into its container */
        frmLayout.addView(view);
        btnShowLocation = (Button) findViewById(R.id.MAIN_START_BUTTON);
        //Register BroadcastReceiver
        //to receive event from our service
        mMessageReceiver = new ServiceMessageReceiver();
        // The service must broadcast with this action for its messages to reach the receiver;
        // local broadcasts stay inside the app process.
        IntentFilter mIntentFilter = new IntentFilter(
                "com.example.android.mocklocation.ACTION_SERVICE_MESSAGE");
        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, mIntentFilter);
        //Intent used to start and stop our location service
        mRequestIntent = new Intent(this, GPSTracker.class);
        //Find this from activity
        Intent mIntent = getIntent();
        // setNotification puts an extra keyed by the app name into its intent, so a non-empty
        // value here means the activity was opened from that notification.
        String value = (mIntent.getStringExtra(getResources().getString(R.string.app_name)) != null) ?
                mIntent.getStringExtra(getResources().getString(R.string.app_name)) : "";
        if (!value.equals("")) {//If the user click here from the Notification Bar
            btnShowLocation.setText(getResources().getString(R.string.START_BUTTON_START));
            btnShowLocation.setBackgroundColor(getResources().getColor(R.color.START_STOP));
        }
        // Only setNotification sets this field, so on a fresh instance it is null and nothing is
        // cancelled.
        if (notificationManager != null) { //if NotificationManager already exist
            notificationManager.cancel(NOTIFICATION_ID);//number to identify
        }
        btnShowLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                // The button's state is read from its label text, so the start and stop strings
                // decide which branch runs.
                if (b.getText().equals(getResources().getString(R.string.START_BUTTON_START))) {
                    // Without fine location permission on API 23 or later, the permission screen
                    // is opened, but the service is still started right after, without waiting for
                    // the result.
                    if(ContextCompat.checkSelfPermission(context,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED ){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent(context, LocationActivity.class);
                            startActivity(intent);
                        }
                    }
                    //Sending intent to our service to register location listener
                    SendIntent();
                    // Loading starts when tracking starts, so an interstitial may be ready by the
                    // time the share dialog's save button calls showAds.
                    ads();


                } else if (b.getText().equals(getResources().getString(R.string.START_BUTTON_STOP))){
                    stopService(mRequestIntent);
                    b.setText(getResources().getString(R.string.START_BUTTON_START));
                    b.setBackgroundColor(getResources().getColor(R.color.START_START));

                    app_launched(context);
                }else {
                    b.setText(getResources().getString(R.string.START_BUTTON_START));
                    if (jsonToSend.length() > 0){

                    }


                }
            }
        });

    }

    /**
     * Does the same as the three-argument overload, then sets the number pattern the DataView
     * formats with.
     */
    private DataView getField(int id, String description, String units, String formatting)
    {
        DataView field = getField(id, description, units);
        field.setFormatting(formatting);
        return field;
    }

    /**
     * The id must name a DataView in the layout, or the cast throws.
     */
    private DataView getField(int id, String description, String units)
    {
        DataView field = (DataView) findViewById(id);
        field.setDescription(description);
        field.setUnits(units);
        return field;
    }

    /**
     * Protected hook so a subclass can supply a different layout that keeps the same ids.
     */
    protected int getLayout() {
        return R.layout.ygps;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // Menu at top.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, is reported as consumed because the method returns true.
        super.onOptionsItemSelected(item);
        // Handle menu action clicks
        switch (item.getItemId()) {
            case R.id.action_settings: //If user clicks the settings button
                startActivity(new Intent(context, SettingsActivity.class));
                break;
            case R.id.camid:
                startActivity(new Intent(context, HeartRateMonitor.class));
                break;
            case R.id.all:
                startActivity(new Intent(context, com.dranono.recyclerview.MainActivity.class));
                break;
            case R.id.statistic:
                startActivity(new Intent(context, StatisticUI.class));
                break;
            // Exit stops the tracking service first and then ends the whole process.
            case R.id.exit:
                stopService(mRequestIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!btnShowLocation.getText().equals(getResources().getString(R.string.START_BUTTON_STOP))){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here on, context is the application context, which the click listeners, the share
        // dialog and setNotification use afterwards.
        context = getApplicationContext();
        //Find this from activity
        Intent mIntent = getIntent();
        String value = (mIntent.getStringExtra(getResources().getString(R.string.app_name)) != null) ?
                mIntent.getStringExtra(getResources().getString(R.string.app_name)) : "";
        // A launch from the notification shows the stop label and colour here, which overrides
        // what onCreate set for the same intent.
        if (!value.equals("")) { //If the user click here from the Notification Bar
            btnShowLocation.setText(getResources().getString(R.string.START_BUTTON_STOP));
            btnShowLocation.setBackgroundColor(getResources().getColor(R.color.START_STOP));
        }
        // Any tracking notification that this instance posted is removed once the screen is
        // visible again.
        if (notificationManager != null) { //if NotificationManager already exist
            notificationManager.cancel(NOTIFICATION_ID); //number to identify
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Both the rate and no-thanks buttons store dontshowagain, which makes app_launched return
     * early on later stops; the later button stores nothing, so the prompt can come back.
     */
    public void showRateDialog(final Context mcontext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.rate_title));
        builder.setMessage(getResources().getString(R.string.rate_message));
        builder.setPositiveButton(getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                // Opens the store page for this package through an ACTION_VIEW intent.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + mcontext.getPackageName())));
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.rate_later), null);
        builder.setNegativeButton(getResources().getString(R.string.rate_no_thanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
        });
        builder.show();
    }

    /**
     * function to enable the user to on his/her Internet Settings
     * */
    public void showSettingsInternet() {
        // The dialog is skipped while the activity is finishing, because a dialog shown on a
        // finishing activity can fail.
        if (!isFinishing()) { //Create AlertDialog object using the builder
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Setting Dialog Title
            alertDialog.setTitle(getResources().getString(R.string.Internetsettings));
            // Setting Dialog Message
            alertDialog.setMessage(getResources().getString(R.string.Internetisnotenabled));
            // On pressing Settings button
            alertDialog.setPositiveButton(getResources().getString(R.string.action_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Opens the general system settings screen.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    });
            // on pressing cancel button
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();// Showing Alert Message
        }
    }

    /**
     * function to enable the user to Allow on his/her GPS Settings
     */
    public void showSettingsAlert() {
        // Reached from broadcast code -2; the finishing check keeps a late broadcast from showing
        // a dialog on a closing activity.
        if (!isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            //Setting Dialog Title
            alertDialog.setTitle(getResources().getString(R.string.GPSissettings));
            //Setting Dialog Message
            alertDialog.setMessage(getResources().getString(R.string.GPSisnotenabled));
            //On pressing Settings button
            alertDialog.setPositiveButton(getResources().getString(R.string.action_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system screen where location sources are switched on.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            //on pressing cancel button
            alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();//Showing Alert Message
        }
    }

    /**
     * Call our service to register location listener
     */
    public void SendIntent() {
        Log.d(LOG_TAG, "SendIntent");
        // Starting a service that is already running delivers the intent to it again instead of
        // creating a second instance.
        startService(mRequestIntent);// Start service
    }

    /**
     * Builds a five-character id from 36 lowercase letters and digits with SecureRandom, which
     * gives 36^5 = 60,466,176 possible values; each call makes a new generator.
     */
    public String nextSessionId()
    {
        String SALTCHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder salt = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        for (int i=0; i<5; i++)
        {
            int index = rnd.nextInt(SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    /**
     * Loads asynchronously, so interstitialAd stays null until onAdLoaded runs, and showAds does
     * nothing before then.
     */
    public void ads(){
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAdm) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                interstitialAd = interstitialAdm;
                Log.i(TAG, "onAdLoaded");
                // The callback clears the field after the ad is dismissed or fails to show, so
                // each loaded ad appears at most once.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i(TAG, loadAdError.getMessage());
                // After a failed load there is no ad to show until the next ads() call.
                interstitialAd = null;
            }
        });
    }

    /**
     * Shows only an ad that is already loaded; it never starts a load itself.
     */
    public void showAds(){
        if (interstitialAd != null) {
            interstitialAd.show(YGPS.this);
        }
    }

    /**
     * On API 26 and later a channel must exist before its notification can appear, so the channel
     * is created first; creating it again with the same id does not fail.
     */
    public void setNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.PREF_LIVE_TRACKING_LOGIN_TITLE) + " " + Common.getUser();
            // The user-visible description of the channel.
            String description = getString(R.string.RunTrackeristracking);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), name, importance);
            // Configure the notification channel.
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // onCreate and onResume later cancel the notification through this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        PendingIntent pendingIntent;
         //From this notification go to this activity when user selects on it
        intent = new Intent();
        // CLEAR_TOP together with SINGLE_TOP lets the existing instance take the tap when it is on
        // top, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClass(context, YGPS.class);
        // Carries the user under the app-name key, the marker that onCreate and onResume read to
        // detect a launch from this notification.
        intent.putExtra(getResources().getString(R.string.app_name), Common.getUser());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras on each call.
        pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        long when = System.currentTimeMillis();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, String.valueOf(NOTIFICATION_ID))
                .setContentTitle(Common.getUser() + ", " + getResources()
                        .getString(R.string.PREF_LIVE_MONITORING_ACTIVITY))
                .setContentText(getResources().getString(R.string.RunTrackeristracking))
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)//My icon
                .setWhen(when)
                .setAutoCancel(true) //Clear this notification from Notification Bar after the user clicks it
                .setOnlyAlertOnce(true);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public void setGPSStatus(String state){
            ((TextView)findViewById(R.id.MAIN_STATUS_TEXT)).setText(state);
    }
    public void setAvgSpeed(String speed){
        ((TextView)findViewById(R.id.MAIN_AVG_SPEED_TEXT)).setText(speed);
    }
    /**
     * Update the text
     */
    public void setHRM(String hrmTxt){
        // Sets the heart icon every time, then shows the reading text as given.
        ImageView myImageView = (ImageView) findViewById(R.id.imgArrowRight);
        myImageView.setImageResource(R.drawable.heart);
        TextView myTextView = (TextView) findViewById(R.id.txtCategoryName);
        myTextView.setText(hrmTxt);
    }
    /**
     * Update the altitude chart with the given dataset
     * @param dataset The dataset to use to update the altitude
     * @param max The suggested maximum that should be shown.
     * @param withAnimation Whether to animate the change to the chart.
     */
    public void setAltitude(int[] dataset, int max, boolean withAnimation) {
        // Bars are looked up fresh, scaled against their current heights and then animated from
        // their previous scales.
        ImageView[] graphLines = findAltitudeBars();
        float[] newValues = calculatePercentages(dataset, max, graphLines);
        animateAltitudeBars(graphLines, newValues);
    }

    /**
     * Runs one 500 ms accelerating scale per bar; the loop indexes newValues and _prevValues by
     * bar, so both must have at least as many entries as there are bars.
     */
    private void animateAltitudeBars(ImageView[] graphLines, float[] newValues) {
        for (int i = 0; i < graphLines.length; i++) {
            graphLines[i].setMaxHeight(view.getHeight());
            // Only the vertical scale changes, and the pivot is the bar's bottom edge, so bars
            // grow and shrink from their base.
            ScaleAnimation scaleAnim = new ScaleAnimation(1, 1, _prevValues[i], newValues[i], Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            // fillAfter keeps the final scale after the animation ends, which is why the next
            // animation has to start from the stored scale.
            scaleAnim.setFillAfter(true);
            scaleAnim.setDuration(500);
            scaleAnim.setInterpolator(new AccelerateInterpolator(1));
            graphLines[i].startAnimation(scaleAnim);
        }
        // The new values become the start point of the next update, so from now on the array's
        // length follows the dataset.
        _prevValues = newValues;
    }

    /**
     * Returns, for each data point, the scale factor that makes its bar reach value/max of the
     * chart's height.
     */
    private float[] calculatePercentages(int[] dataset, int max,	ImageView[] graphLines) {
        float[] newValues = new float[dataset.length];
        float height = view.getHeight();
        for (int i = 0; i < dataset.length; i++) {
            float h = 1;
            if (graphLines.length > i && graphLines[i] != null) {
                // A missing bar keeps h at 1, so its factor equals the target height in pixels.
                h = graphLines[i].getHeight();
            }
            // With max 0 every bar targets full height. Example: value 100, max 200, chart 300 px
            // and bar 150 px give goal 0.5, target 150 px and factor 1.0.
            float goal = (max == 0) ? 1 : dataset[i] / (float) max;
            float newHeight = goal * height;

            // A bar with zero measured height, as before layout, gets factor 0 instead of a
            // division by zero.
            newValues[i] = (h == 0.0f) ? 0 : newHeight / h;
        }
        return newValues;
    }

    /**
     * Collects, in layout order, the children of the altitude container whose runtime class is
     * exactly ImageView; other views, subclasses included, are skipped.
     */
    private ImageView[] findAltitudeBars() {
        ArrayList<ImageView> lines = new ArrayList<ImageView>();

        String type = "android.widget.ImageView";
        LinearLayout altCon = (LinearLayout) view.findViewById(R.id.ALT_MAIN_CONTAINER);
        for (int i = 0; i < altCon.getChildCount(); i++) {
            View view = altCon.getChildAt(i);
            if (view.getClass().getName() == type) {
                lines.add((ImageView) view);
            }
        }
        ImageView[] retVals = new ImageView[lines.size()];
        return lines.toArray(retVals);
    }

    /**
     * Builds the share dialog for a finished activity; nothing is sent unless the user taps save
     * while a connection exists.
     */
    public void sendToRunkeeper(String json, ArrayList<WayPoint> waypoint){
        // SEND JSON to Runkeeper / Strava / others
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The inverse dialog background is forced only below API 11.
            if(android.os.Build.VERSION.SDK_INT<11){
                builder.setInverseBackgroundForced(true);
            }
            builder.setTitle(getResources().getString(R.string.sendactivityString));
            LayoutInflater inflater = getLayoutInflater();
            final View dialoglayout = inflater.inflate(R.layout.share, null);
            builder.setView(dialoglayout);
            // Display names offered in the spinner; the chosen name is sent as the type field and
            // passed as given to the GPX upload.
            String[] activityTypes = new String[]{"Running", "Walking", "Cycling", "Mountain Biking", "Hiking",
                    "Downhill Skiing", "Cross-Country Skiing", "Snowboarding", "Skating", "Swimming",
                    "Wheelchair", "Rowing", "Elliptical", "Other", "Yoga","Pilates","CrossFit","Spinning","Zumba"
                    , "Barre", "Group Workout", "Dance", "Bootcamp", "Boxing / MMA", "Meditation", "Strength Training"
                    , "Circuit Training", "Core Strengthening", "Arc Trainer", "Stairmaster / Stepwell", "Sports", "Nordic Walking"};
            Spinner typeSpinner = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, activityTypes);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            // The first entry is the default choice.
            typeSpinner.setSelection(0);
            builder.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connectivity is checked again at tap time because it can change while the
                    // dialog is open; with no connection the tap does nothing.
                    if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                        EditText notes = (EditText) dialoglayout.findViewById(R.id.editTextNotes);
                        CheckBox facebook = (CheckBox) dialoglayout.findViewById(R.id.checkBoxFacebook);
                        CheckBox twitter = (CheckBox) dialoglayout.findViewById(R.id.checkBoxTwitter);
                        Spinner type = (Spinner) dialoglayout.findViewById(R.id.spinnerbuy);
                        try {
                            // The service's JSON is the base object; a malformed payload throws
                            // JSONException, which is printed and skips both sends.
                            JSONObject obj = new JSONObject(json);
                            // Notes are added only when they have at least two characters.
                            if (notes.length()>1){
                                obj.put("notes", notes.getText().toString());
                            }
                            // These keys are added to, or overwrite, whatever the payload already
                            // holds.
                            obj.put("type", type.getSelectedItem().toString());
                            obj.put("post_to_facebook",facebook.isChecked());
                            obj.put("post_to_twitter", twitter.isChecked());
                            // The activity JSON goes to one service first. The waypoints are then
                            // written as GPX under the app storage directory, or under the app's
                            // internal files folder when external storage is not mounted.
                            new SendActivityToRunkeeper(context).execute(obj.toString(), "", ""); //Send the json
                            // Internal files are used whenever getStorageDirectory returns null.
                            File f = getStorageDirectory();
                            String pathToFit = (f != null ? f : getFilesDir()).toString();
                            new SendActivityToStravaPost(context).writeGpxAndUpload(waypoint, pathToFit, type.getSelectedItem().toString());
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                        try {
                            // Waits two seconds on the thread that runs the click callback before
                            // the ad may be shown.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Show the interstitial ad
                        if (!Common.getUser().equals("sample_user")){
                            // Not reached for the sample_user account, and showAds does nothing
                            // when no ad has loaded.
                            showAds();
                        }
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismiss the dialog
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Called on each tracking stop; counts stops in the rateus preferences and shows the rate
     * dialog once both thresholds are met, until dontshowagain is stored.
     */
    public void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("rateus", MODE_PRIVATE);
        // Once the user has rated or declined, no counting happens at all.
        if (prefs.getBoolean("dontshowagain", false)) return;

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        // For example, the first stop stores 1 and cannot prompt; the second stores 2 and prompts
        // only if two days have passed since the first.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no stop has been recorded yet, so the current time starts the waiting
        // period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }


        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Two days is 2*24*60*60*1000 = 172,800,000 ms, which fits in an int before it is
            // added to the long.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }
        // The counters are committed even when the dialog was shown; its buttons later commit
        // dontshowagain through the same editor.
        editor.commit();
    }
    /**
     * Set the application to use either imperial/metric conversions or not
     * @param units
     */
    public void setConversionUnits(int units)
    {
        // Sets the static factors that every instance shares and that the receiver uses for
        // formatting.
        _units = units;
        // 0 selects the imperial factors; any other value selects metric.
        if (_units == 0)// English units
        {
            // For example, a speed of 10 shows as 22.37 mph and a distance of 1000 as 0.62 miles
            // after truncation.
            _speedConversion = 2.2369363f;//Meters per second to miles per hour
            _distanceConversion = 0.0006213712f;//meter to miles
            _altitudeConversion = 3.28084f;//meters to feet
        }
        else
        {
            // For example, a speed of 10 shows as 36.00 km/h and a distance of 1500 as 1.50 km.
            _speedConversion = 3.6f;//Meters per second to km per hour
            _distanceConversion = 0.001f;//meter to km
            _altitudeConversion = 1.0f;//meter
        }
    }

    /**
     * Returns the app's external files directory when external storage is mounted and null
     * otherwise, so callers must handle null.
     */
    private File getStorageDirectory() {//To get the path of location of files
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (RuntimeException e) {
        }
        // If the directory lookup throws NullPointerException, the caller gets null and falls
        // back.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                return getExternalFilesDir(null);
            } catch (NullPointerException e) {
                return null;
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        }
        return null;
    }

}
