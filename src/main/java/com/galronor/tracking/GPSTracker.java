/*
 * Runs a foreground location-tracking service that turns GPS fixes, barometric altitude and heart
 * rate from a bound BLE service into a running activity held by AdvancedLocation. onCreate
 * prepares units, speech, live upload, the heart-rate binding and the pressure sensor.
 * onStartCommand then starts GPS and either goes to the foreground or tears down. Each fix is
 * broadcast locally, optionally posted live, and checked against distance and time triggers that
 * speak progress with ducked audio. stopUsingGPS, run from onDestroy, builds a JSON summary of the
 * path and broadcasts it with code 0. The listeners share dist, inittime, heart_rate,
 * heart_rate_ts, ttsLoad and utteranceCount.
 */
package com.galronor.tracking;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galronor.tracking.android.AdvancedLocation;
import com.stock.trackportfolios.WayPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.alternativevision.gpx.beans.Waypoint;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service {
	private final static String LOG_TAG = "GPSTracker";
	// The minimum time between updates in milliseconds
	private final static long MIN_TIME_BW_UPDATES = 0;
	// The minimum distance to change Updates in meters
	private final static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
	private static final String TAG = "GPSTrackerB";
	/**
	 * Compared against every characteristic in displayGattServices to find the one to read and
	 * subscribe to.
	 */
	public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID
			.fromString(BLESampleGattAttributes.HEART_RATE_MEASUREMENT);
	/**
	 * Static, so shared by every instance and set only by setConversionUnits; it stays 0 if that
	 * call never succeeds, and then converted speeds and distances come out as 0.
	 */
	private static float _speedConversion = 0;
	private static float _distanceConversion = 0;
	TtsInitListener ttsInitListener;
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
	private AudioFocusRequest audioFocusRequest;
	/**
	 * True between a granted request and a successful abandon; while true, requestAudioFocus does
	 * not ask the system again.
	 */
	private boolean mAudioFocusGranted = false;
	private AdvancedLocation _myLocation;
	// flag for GPS status
	boolean isGPSEnabled = false;
	// flag for GPS status
	boolean canGetLocation = false;
	LocationListener locationListener;
	boolean first = true;
	TextToSpeech tts;
	String user, voz;
	Location location; // location
	double latitude; // latitude
	double longitude; // longitude
	/**
	 * Distance in the chosen unit, truncated to tenths, recomputed on each fix and read by both
	 * triggers.
	 */
	float dist = 0;
	/**
	 * Zero means the activity has not started; the first fix or the first heart-rate sample sets
	 * it, whichever comes first, and it feeds start_time and the heart-rate clock.
	 */
	long inittime = 0;
	/**
	 * Reset to 0 before each announcement and incremented as utterances finish; play speaks only
	 * while it is 0.
	 */
	int utteranceCount = 0;
	/**
	 * Holds the id given to the last part of an announcement, so that part's onDone can release
	 * audio focus.
	 */
	String mostRecentUtteranceID;
	/**
	 * Distance marks already spoken, used as a set; the value repeats the key.
	 */
	HashMap<Double, Double> announcedDistances;
	/**
	 * Base address for live points with "set2.php" appended; onCreate may replace it with a
	 * fetched one.
	 */
	private String MainSite = NetworkUtil.address("https://running.example/");

	// Declaring a Location Manager
	protected LocationManager locationManager;
	Location firstLocation = null;
	private LocalBroadcastManager mLocalBroadcastManager;
	private Context mContext;
	private NetworkTask _liveNetworkTask;
	/**
	 * Stays -1 until the first sample arrives, so broadcastLocation adds no HEARTRATE extra before
	 * then.
	 */
	public int heart_rate = -1;
	/**
	 * Wall-clock milliseconds of the last heart-rate sample; readings older than 5000 ms are
	 * reported as 0.
	 */
	private long heart_rate_ts = 0;
	/**
	 * Once any fix arrives, the heart-rate receiver stops sending its own code -6 broadcasts and
	 * time announcements, and the location path takes over.
	 */
	private boolean HasChangeLocation = false;

	boolean mBLEConnected = false;

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application context is used for speech, connectivity checks, permission checks and
		// toasts, so none of them hold onto the service itself.
		mContext = this.getApplicationContext();
		try {
			// If the stored setting does not parse, the exception is ignored and the static
			// factors keep their previous values, which are 0 on a first run.
			setConversionUnits(Integer.valueOf(Common.getConversionUnits()));
		} catch (Exception ignoredexception) {

		}
		announcedDistances = new HashMap<Double, Double>();
		_myLocation = new AdvancedLocation(mContext);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		locationListener = new MyLocationListener();
		ttsInitListener = new TtsInitListener();
		mOnAudioFocusChangeListener = new audioduck();
		// Initialization is asynchronous; ttsLoad turns true only in TtsInitListener.onInit, and
		// until then each trigger recreates the engine instead of speaking.
		tts = new TextToSpeech(mContext, ttsInitListener, "com.google.android.tts");
		inittime = 0;
		// start live tracking
		if (NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED) {

			liveInit = true;
			_liveNetworkTask = new NetworkTask();
			// A non-null result replaces the default base address; null keeps it.
			String temp = _liveNetworkTask.fetchAddress(
					NetworkUtil.address("https://drive.google.com/uc?export=view&id=YOUR_DRIVE_FILE_ID"));
			if (temp != null) {
				MainSite = temp;
			}
			_liveNetworkTask.addPoint(Common.getUser(), MainSite + "set2.php");

			String spref = "Strava";
			SharedPreferences settings = getSharedPreferences(spref, MODE_PRIVATE);
			// expires_in holds epoch milliseconds as text, and an empty value means no token is
			// stored; once that time has passed, a refresh is requested with the stored refresh
			// token.
			if (!settings.getString("expires_in", "").equals("")) {
				Date mydate = new Date(
						Long.valueOf(settings.getString("expires_in", "")));
				Date now = new Date(System.currentTimeMillis());
				if (now.after(mydate)) {
					SendActivityToStravaPost _strava = new SendActivityToStravaPost(
							mContext);
					_strava.getAccessToken(
							settings.getString("refresh_token", ""));

				}
			}
		}

		// Start heart rate
		String spref = "PebbleBikePrefs";
		SharedPreferences settings = getSharedPreferences(spref, MODE_PRIVATE);
		// An empty address means no heart-rate monitor is configured; the field is set before
		// binding because onServiceConnected connects to it.
		String mDeviceAddress = settings.getString("hrm_address", "");
		if (!mDeviceAddress.equals("")) {
			this.mDeviceAddress = mDeviceAddress;
			Intent gattServiceIntent = new Intent(this,
					BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection,
					BIND_AUTO_CREATE);
			// The receiver is registered only together with the binding, so both are undone
			// together in stopUsingGPS and stopinit.
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		}
		// end Start heart rate

		// barometric altitude section
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The listener is registered only on devices that report a pressure sensor; _mSensorMgr
		// stays null otherwise, which the teardown methods check.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
			_mSensorMgr = sensorManager;
			// Pressure is sampled every 3 s (3,000,000 µs). It is registered only on devices
			// with a pressure sensor and unregistered in stopUsingGPS and stopinit.
			_mSensorMgr.registerListener(mSensorListener,
					_mSensorMgr.getDefaultSensor(Sensor.TYPE_PRESSURE),
					3 * 1000000);
		}
	}

	@Override
	public void onDestroy() {
		// Teardown here also sends the code 0 summary broadcast, so listeners get the finished
		// activity whenever the service is destroyed.
		stopUsingGPS();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		user = Common.getUser();
		// getLocation sets canGetLocation only when the GPS provider is enabled, which picks the
		// branch below.
		getLocation();
		if (canGetLocation) {

			// Code 1 with an empty provider and latitude 0 takes the heart-rate-only branch of
			// sendBroadcastMessage, so it carries hrm -1 by this call's arguments and zero times.
			sendBroadcastMessage(1, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
			prepareForegroundNotification();
		} else {

			// stopinit undoes what onCreate started, without building or sending a path summary.
			stopinit();
			sendBroadcastMessage(-2, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);

		}

		// START_NOT_STICKY: the system does not restart the service after killing it, so tracking
		// ends with the process.
		return Service.START_NOT_STICKY;
	}

	private void prepareForegroundNotification() {
		// The channel is created only on API 26 and later, where a notification needs one; older
		// versions ignore the id.
		String CHANNEL_ID = "1234";
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.PREF_LIVE_TRACKING_LOGIN_TITLE) + " "
							+ Common.getUser(),
					importance);
			channel.setDescription(getString(R.string.RunTrackeristracking));
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
		// start foreground notification for OREO
		final Intent notificationsClicks = new Intent(this, YGPS.class);
		notificationsClicks.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationsClicks.putExtra(getResources().getString(R.string.app_name), Common.getUser());
		final int notificationId = 1234;
		PendingIntent pendingIntents = PendingIntent.getActivity(
				this, notificationId, notificationsClicks, 0);

		String msg = getResources().getString(R.string.PREF_LIVE_MONITORING_ACTIVITY);

		long when = System.currentTimeMillis();// When to execute the event notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(Common.getUser() + ", " + msg)
				.setContentText(getResources().getString(R.string.RunTrackeristracking))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pendingIntents)
				.setWhen(when)
				.setAutoCancel(true)
				.setOnlyAlertOnce(true);
		// Promotes the service to the foreground, which keeps it alive while location updates run
		// in the background.
		startForeground(notificationId, builder.build());

	}

	/**
	 * Registers for every GPS fix, because minimum time and distance are both 0, but only while no
	 * location is held; once a fix is stored, further calls just return it. The last known fix
	 * seeds latitude, longitude and firstLocation. Any exception, such as a refused permission on
	 * requestLocationUpdates, is printed, and the current location, possibly null, is returned.
	 */
	public Location getLocation() {
		try {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (isGPSEnabled) {
				canGetLocation = true;
				// Get location from GPS Provider
				if (isGPSEnabled) {

					if (location == null) {
						if (ContextCompat.checkSelfPermission(mContext,
								Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							if (ContextCompat.checkSelfPermission(mContext,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							}
						}
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								MIN_TIME_BW_UPDATES,
								MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

						if (locationManager != null) {
							location = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
								firstLocation = location;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Builds a summary only when the recorded path is non-empty. With no path, path stays "v" and
	 * strava stays null; because that provider text is non-empty, the broadcast still takes the
	 * provider branch with a null list.
	 */
	public void stopUsingGPS() {
		ArrayList<WayPoint> strava = null;
		String path = "v";
		try {
			if (_myLocation.getPath().length() > 0) {
				Waypoint wp = new Waypoint();
				JSONObject stop_loc = new JSONObject();

				// Elapsed time is sent in seconds; the milliseconds from getElapsedTime are
				// divided by 1000.
				stop_loc.put("timestamp", _myLocation.getElapsedTime() / 1000);
				stop_loc.put("latitude", _myLocation.getLatitude());
				stop_loc.put("longitude", _myLocation.getLongitude());
				stop_loc.put("altitude", _myLocation.getAltitude());
				stop_loc.put("type", "end");
				// An end-typed point is passed to setPath before the path is read back for the
				// summary, and the final waypoint carries the last heart-rate value.
				_myLocation.setPath(stop_loc);
				wp.setTime(new Date());
				wp.setLatitude(_myLocation.getLatitude());
				wp.setLongitude(_myLocation.getLongitude());
				wp.setElevation(_myLocation.getAltitude());
				_myLocation.setWP(new WayPoint(_myLocation.getLatitude(),
						_myLocation.getLongitude(), _myLocation.getAltitude(),
						new Date(), this.heart_rate));
				JSONObject building = new JSONObject();
				building.put("type", "Running");
				SimpleDateFormat fmt = new SimpleDateFormat(
						"EEE, d MMM yyyy HH:mm:ss", Locale.US);
				// start_time comes from inittime, formatted in a fixed US locale so the day and
				// month names do not depend on the device language.
				building.put("start_time", fmt.format(new Date(inittime)));
				building.put("notes", "");
				if (_myLocation.getPath().length() > 0) {
					building.put("path", _myLocation.getPath());
					strava = _myLocation.getWaypoint();
				}
				if (_myLocation.getHeartrate().length() > 0) {
					building.put("heart_rate", _myLocation.getHeartrate());
				}

				building.put("post_to_facebook", true);
				building.put("post_to_twitter", true);
				// The summary JSON text replaces "v" and is sent as the provider string in the
				// code 0 broadcast.
				path = building.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		Log.d(LOG_TAG, "stopUsingGPS");
		// The engine is stopped and shut down only if it finished initializing; an engine still
		// initializing is left as is.
		if (ttsLoad && tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// mDeviceAddress is set only while the heart-rate service is bound, connected or not.
		if (mDeviceAddress != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
			unregisterReceiver(mGattUpdateReceiver);
			mDeviceAddress = null;
		}
		// barometric altitude section
		if (_mSensorMgr != null) {
			_mSensorMgr.unregisterListener(mSensorListener);
		}
		sendBroadcastMessage(0, path, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, strava);
	}

	private void stopinit() {

		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		Log.d(LOG_TAG, "stopUsingGPS");
		if (ttsLoad && tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// Here the heart-rate teardown depends on a live service connection rather than on
		// mDeviceAddress, so a bind that never connected is not unbound by this method.
		if (mBluetoothLeService != null) {
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
			unregisterReceiver(mGattUpdateReceiver);
			mDeviceAddress = null;
		}
		// barometric altitude section
		if (_mSensorMgr != null) {
			_mSensorMgr.unregisterListener(mSensorListener);
		}

	}

	public double getLatitude() {
		if (location != null) {
			latitude = location.getLatitude();
		}

		// return latitude
		return latitude;
	}

	public double getLongitude() {
		if (location != null) {
			longitude = location.getLongitude();
		}

		// return longitude
		return longitude;
	}

	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	// Sends a status code, a location update or the finished activity to local listeners
	private void sendBroadcastMessage(int code, String Provider, double latitude, double longitude, long timex,
			double speed, double distance,
			double accuracy, double Altitude, double Bearing, long inittime, float avgspeedbr, int hrm,
			ArrayList<WayPoint> strava) {
		// Branches below: an empty Provider with a non-zero latitude sends the full rounded
		// position; an empty Provider with latitude 0 sends only heart-rate and time fields; any
		// other Provider carries the summary text and waypoint list.
		Log.d(LOG_TAG, "sendBroadcastMessage " + user + " " + latitude + " " + longitude + " " + timex + " " + speed
				+ " " + distance + " avgspeed " + avgspeedbr + " hrm " + hrm);
		// [START LocalMessage]
		Intent localIntent = new Intent("com.example.android.mocklocation.ACTION_SERVICE_MESSAGE");
		localIntent.putExtra("com.example.android.mocklocation.KEY_EXTRA_CODE1", code);

		if (Provider.equals("")) {
			if (latitude != 0) {
				localIntent.putExtra("lat", String.valueOf(latitude));
				localIntent.putExtra("lng", String.valueOf(longitude));
				localIntent.putExtra("timex", String.valueOf(timex));
				localIntent.putExtra("speed", String.valueOf(speed));
				// Rounds to hundredths: 3.14159 becomes 314, then 3.14.
				distance = Math.round(distance * 100);
				distance = distance / 100;
				localIntent.putExtra("distance", String.valueOf(distance));
				localIntent.putExtra("Accuracy", String.valueOf(accuracy));
				localIntent.putExtra("Altitude", String.valueOf(Altitude));
				localIntent.putExtra("Bearing", String.valueOf(Bearing));
				localIntent.putExtra("inittime", String.valueOf(inittime));
				// Same rounding for average speed: 10.456 becomes 1046, then 10.46.
				double avgspeed = Math.round(avgspeedbr * 100.0);
				avgspeed = avgspeed / 100;
				localIntent.putExtra("avgspeed", String.valueOf(avgspeed));
				localIntent.putExtra("hrm", String.valueOf(hrm));
			} else {
				localIntent.putExtra("hrm", String.valueOf(hrm));
				localIntent.putExtra("timex", String.valueOf(timex));
				localIntent.putExtra("inittime", String.valueOf(inittime));
			}
		} else {
			localIntent.putExtra("provider", Provider);
			localIntent.putExtra("strava", strava);
		}

		mLocalBroadcastManager.sendBroadcast(localIntent);
		// [END LocalMessage]
	}

	private void broadcastLocation() {
		Log.d(LOG_TAG, "broadcastLocation new ");
		// [START LocalMessage]
		Intent localIntent = new Intent("com.example.android.mocklocation.ACTION_SERVICE_MESSAGE");
		// Code -1 marks a full location update; values come straight from AdvancedLocation without
		// the unit conversion used for speech, with ascent rate scaled by 3600 and slope by 100.
		localIntent.putExtra("com.example.android.mocklocation.KEY_EXTRA_CODE1", -1);
		localIntent.putExtra("UUID", _myLocation.getUUID());
		localIntent.putExtra("SPEED", _myLocation.getSpeed());
		localIntent.putExtra("DISTANCE", _myLocation.getDistance());
		localIntent.putExtra("AVGSPEED", _myLocation.getAverageSpeed());
		localIntent.putExtra("LAT", _myLocation.getLatitude());
		localIntent.putExtra("LON", _myLocation.getLongitude());
		localIntent.putExtra("ALTITUDE", _myLocation.getAltitude());
		localIntent.putExtra("ASCENT", _myLocation.getAscent());
		localIntent.putExtra("ASCENTRATE", _myLocation.getAscentRate() * 3600);
		localIntent.putExtra("SLOPE", _myLocation.getSlope() * 100);
		localIntent.putExtra("ACCURACY", _myLocation.getAccuracy());
		localIntent.putExtra("TIME", _myLocation.getElapsedTime());
		localIntent.putExtra("BEARING", _myLocation.getBearing());
		// HEARTRATE is added only after a sample has arrived; a sample older than 5 s is sent as 0
		// so a lost sensor does not show a frozen value.
		if (heart_rate >= 0) {
			if ((System.currentTimeMillis() - this.heart_rate_ts) < 5000)
				localIntent.putExtra("HEARTRATE", this.heart_rate);
			else
				localIntent.putExtra("HEARTRATE", 0);

		}
		mLocalBroadcastManager.sendBroadcast(localIntent);
		// [END LocalMessage]
	}

	/**
	 * Calculates the great-circle distance between two points, with the Haversine formula.
	 *
	 * @param latitudeSource  latitude of the source point [-90; 90]
	 * @param longitudeSource longitude of the source point [-180; 180]
	 * @param latitudeDest    latitude of the destination point [-90; 90]
	 * @param longitudeDest   longitude of the destination point [-180; 180]
	 * @return Great-circle distance between the two points in meters
	 */
	public double haversineGreatCircleDistance(double latitudeSource,
			double longitudeSource, double latitudeDest, double longitudeDest) {
		// Earth's radius, sphere
		final double R = 6371000;

		// Offsets in radians
		double offsetLat = Math.toRadians(latitudeDest) - Math.toRadians(latitudeSource);
		double offsetLng = Math.toRadians(longitudeDest) - Math.toRadians(longitudeSource);

		// Haversine metodo:
		// a = sin²(dLat / 2) + cos(lat1) * cos(lat2) * sin²(dLng / 2)
		// c = 2 * asin(sqrt(a))
		// d = R * c
		double a = Math.pow(Math.sin(offsetLat / 2), 2) + Math.pow(Math.sin(offsetLng / 2), 2) * Math.cos(Math.toRadians(latitudeSource)) * Math.cos(Math.toRadians(latitudeDest));
		double distanceInMeters = R * 2 * Math.asin(Math.sqrt(a));

		return distanceInMeters;
	}

	/**
	 * Handles every GPS fix: updates the tracked activity, broadcasts it, optionally posts a live
	 * point, and checks the distance and time triggers.
	 */
	private final class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location thisLocation) {
			// Must run first so that every getter used below reflects this fix.
			_myLocation.onLocationChanged(thisLocation);

			Log.d(LOG_TAG, "onLocationChanged Speed " + _myLocation.getSpeed() + " dist "
					+ (Math.floor(_myLocation.getDistance() * 10 * _distanceConversion) / 10d));
			HasChangeLocation = true;
			if (firstLocation == null) {
				firstLocation = thisLocation;
			}
			float g_speedKms = _speedConversion * _myLocation.getSpeed();
			float avgspeedkms = _speedConversion * _myLocation.getAverageSpeed();
			// Truncates to tenths of the chosen unit: 1234 m in kilometres gives 1234 × 10 × 0.001
			// = 12.34, floored to 12, then 1.2.
			dist = (float) (Math.floor(_myLocation.getDistance() * 10 * _distanceConversion) / 10d);
			Log.d("voz", "DistanceTrigger dist " + dist + " avgspeed " + avgspeedkms
					+ " speed " + g_speedKms);
			if (inittime == 0)
				inittime = _myLocation.getTime();

			// A fix reported at latitude 0 is taken as not yet valid: nothing is broadcast or
			// spoken, though location is still updated below.
			if (_myLocation.getLatitude() == 0) {
				// dont do anything
			} else {

				broadcastLocation();
				// Example with 3,725,000 ms elapsed: totalSeconds 3725, seconds 5, mins 3720, min
				// (62 % 60) = 2, and hours (3720 − 120) / 3600 = 1, giving 1:02:05.
				int totalSeconds = (int) (_myLocation.getElapsedTime() / 1000);
				int seconds = totalSeconds % 60;
				// whole minutes, still expressed in seconds
				int mins = totalSeconds - seconds;
				int min = (mins / 60) % 60;
				int hours = (mins - min * 60) / 3600;
				// A live point needs tracking switched on, a network, a non-empty user and live
				// setup done in onCreate; otherwise the fix stays local.
				if (Common.isTracking()) {
					if (NetworkUtil.getConnectivityStatus(mContext) != NetworkUtil.TYPE_NOT_CONNECTED
							&& !Common.getUser().equals("")) {
						String user = Common.getUser();
						if (liveInit == true) {

							_liveNetworkTask.addPoint(MainSite + "set2.php", user,
									thisLocation.getLatitude(),
									thisLocation.getLongitude(),
									g_speedKms, thisLocation.getTime());
						}
					}
				}
				// These two values only feed the log line below; the trigger test itself works
				// from dist.
				double dist_no_float = dist;
				dist_no_float = Math.round(dist_no_float * 100);
				double triggerDistance = Double
						.valueOf(Common.getDistanceTrigger()) * 10 * _distanceConversion;
				double dist_trigger = (Math.floor(triggerDistance) / 10);
				dist_trigger = Math.round(dist_trigger * 100);

				// time
				Log.d("GPSTracker", "DistanceTimeTrigger Time " + hours + ":" + min +
						" Distance " + dist_no_float / 100
						+ " Dist Trger " + dist_trigger / 100
						+ " Common.getDistanceTrigger() "
						+ Common.getDistanceTrigger());

				// A trigger setting of "-1" turns distance announcements off.
				if (!Common.getDistanceTrigger().equals("-1")) {

					String distanceText = String.format(Locale.US, "%.3f", dist);
					double distance = Double.valueOf(distanceText);
					double hundredths = Math.round(dist * 100.0);
					// Fires when the distance, rounded to hundredths, is an exact multiple of the
					// trigger. With trigger "0.5", 1.5 gives 1.5 % 0.5 == 0. Because dist only
					// moves in tenths, the same mark holds for many fixes, and announcedDistances
					// keeps it from being spoken twice.
					if (hundredths / 100 % Double.valueOf(Common.getDistanceTrigger()) == 0) {
						if (hundredths / 100 != 0) {
							// Keys are the %.3f text of dist parsed back, so every fix at the same
							// mark maps to the same key. announcedDistances is never cleared in this
							// class, so each mark is spoken once per service instance.
							if (!announcedDistances.containsKey(distance)) {
								utteranceCount = 0;
								announcedDistances.put(distance, distance);

								Log.d("DistanceTrigger", "DistanceTrigger  " + distance + " settings "
										+ Double.valueOf(Common.getDistanceTrigger()));

								// Speaks only if the engine has finished initializing.
								if (ttsLoad) {
									TextToVoz _texttovoz = new TextToVoz();
									String temp = _texttovoz.getTextToVoz(Integer.valueOf(Common.getConversionUnits()),
											Math.round(dist * 100.0) / 100.0,
											g_speedKms, avgspeedkms, hours, min,
											seconds,
											heart_rate_ts, heart_rate);
									play(temp);
								} else {
									// Without a ready engine nothing is spoken and the engine is
									// created again for later triggers. This mark stays recorded
									// in announcedDistances and is not retried.
									tts = new TextToSpeech(mContext, ttsInitListener);

								}
								Log.d("SpeachTask", "DistanceTrigger " + voz);

							}

						}
					}
				}
				// Time announcements need a fix whose whole-second elapsed time lands on second 0
				// of a minute that divides by the trigger. With trigger "5" and 600 s elapsed:
				// seconds 0, min 10, and 10 % 5 == 0, so it speaks. Because min wraps each hour,
				// 3600 s also gives min 0 and speaks. No record is kept, so repeats within that
				// second are held back only by play's isSpeaking check.
				if (!Common.getTimeTrigger().equals("-1")
						&& Double.valueOf(min) % Double.valueOf(Common.getTimeTrigger()) == 0) {

					if (mins != 0 && seconds == 0) {
						utteranceCount = 0;
						if (ttsLoad) {
							TextToVoz _texttovoz = new TextToVoz();
							String temp = _texttovoz.getTextToVoz(Integer.valueOf(Common.getConversionUnits()),
									Math.round(dist * 100.0) / 100.0,
									g_speedKms, avgspeedkms, hours, min, seconds,
									heart_rate_ts, heart_rate);
							play(temp);
						} else {
							tts = new TextToSpeech(mContext, ttsInitListener);

						}
						Log.d("SpeachTask", "TimeTrigger " + voz);

					}
				}

			}
			// location is updated last, so getLatitude and getLongitude return this fix once the
			// listener finishes.
			first = false;
			location = thisLocation;

		}

		public void onProviderDisabled(String provider) {
			// Provider state changes are ignored; the calls have no effect.
			provider.equals("");
		}

		public void onProviderEnabled(String provider) {
			provider.equals("");
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			provider.equals("");
		}
	}

	/**
	 * Lists the four BLE service actions the receiver listens for.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galronor.tracking.ble.ACTION_GATT_CONNECTED");
		intentFilter.addAction(
				"com.galronor.tracking.ble.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(
				"com.galronor.tracking.ble.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.galronor.tracking.ble.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Once bound, initializes the BLE service and connects to mDeviceAddress; if initialization
	 * fails, no connection is attempted.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				return;
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "BluetoothLeService onServiceDisconnected");
			// Clears the reference so stopinit's check sees the service as gone.
			mBluetoothLeService = null;

		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galronor.tracking.ble.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "ACTION_GATT_CONNECTED");
				mBLEConnected = true;

			} else if ("com.galronor.tracking.ble.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				Log.d(TAG, "ACTION_GATT_DISCONNECTED");
				// Asks to reconnect at once after every disconnect, as long as the service is
				// still bound.
				mBLEConnected = false;
				if (mBluetoothLeService != null)
					Log.d(TAG, "Connect request result="
							+ mBluetoothLeService.connect(mDeviceAddress));
			} else if ("com.galronor.tracking.ble.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
				// Service discovery leads to displayGattServices, which reads the heart-rate
				// characteristic and subscribes to it.
				displayGattServices(mBluetoothLeService.getSupportedGattServices());
			} else if ("com.galronor.tracking.ble.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				// only parsing HR ONLY
				if (intent.hasExtra("com.galronor.tracking.ble.EXTRA_HEART_RATE")) {
					// Each sample updates the value and its timestamp; the first one may also
					// start inittime if no fix has.
					heart_rate = intent.getIntExtra("com.galronor.tracking.ble.EXTRA_HEART_RATE", -1);
					heart_rate_ts = System.currentTimeMillis();
					if (inittime == 0)
						inittime = heart_rate_ts;
					// Example: 125,000 ms since inittime gives seconds 5, mins 2, hours 0; minutes
					// wrap at 60 and hours at 24.
					long secs = heart_rate_ts - inittime;
					int seconds = (int) (secs / 1000) % 60;
					int mins = (int) ((secs / (1000 * 60)) % 60);
					int hours = (int) ((secs / (1000 * 60 * 60)) % 24);
					if (heart_rate >= 0) {
						if ((System.currentTimeMillis() - heart_rate_ts) < 5000L) {
							_myLocation.setHeart_rate(heart_rate);
							// Until the first GPS fix, heart-rate samples stand in as the activity
							// clock: they broadcast code -6 and drive the time announcement.
							if (!HasChangeLocation) {
								sendBroadcastMessage(-6, "", 0.0, 0.0,
										heart_rate_ts, 0.0, 0.0, 0.0,
										0.0, 0.0, inittime, 0.0f, heart_rate, null);

								if (Common.getTimeTrigger().equals("-1")) {
									// do nothing
								} else if ((Double.valueOf(mins)
										% Double.valueOf(Common.getTimeTrigger()) == 0)) {
									// Speaks only for a sample landing on second 0 of a whole
									// minute past the start, for example mins 5 with trigger "5".
									if ((mins != 0 || hours != 0) && seconds == 0) {
										// Parts are joined with "|" so play can split them into
										// separate utterances with pauses.
										voz = "Time ";
										if (hours != 0) {
											voz = voz + "|" + hours + " hours ";
										}
										if (mins != 0) {
											voz = voz + "|" + mins + " minutes ";
										}
										if (seconds != 0) {
											voz = voz + "|" + seconds + " Seconds ";
										}
										final int currentHeartRate = ((System.currentTimeMillis() - heart_rate_ts) < 5000L)
												? heart_rate
												: 0;
										if (currentHeartRate != 0)
											voz = voz + " | Current Heart Rate | " + heart_rate
													+ " | beats per minutes";
										utteranceCount = 0;
										if (ttsLoad) {
											play(voz);
										} else {
											tts = new TextToSpeech(mContext, ttsInitListener);
										}
									}
								}
							}
						}

					}
				}

			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:

						break;
					case BluetoothAdapter.STATE_TURNING_OFF:

						break;
					case BluetoothAdapter.STATE_ON:

						break;
					case BluetoothAdapter.STATE_TURNING_ON:

						break;
				}
			}
		}
	};

	// Reads the heart rate measurement characteristic and enables its notifications.
	private BluetoothGattCharacteristic mNotifyCharacteristic;

	/**
	 * For each heart-rate measurement characteristic: if readable, any earlier subscription is
	 * switched off and a read is issued; if it supports notifications, it becomes the one
	 * subscribed. A null list does nothing.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (UUID_HEART_RATE_MEASUREMENT.equals(gattCharacteristic.getUuid())) {
					final int charaProp = gattCharacteristic.getProperties();
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						if (mNotifyCharacteristic != null) {
							mBluetoothLeService.setCharacteristicNotification(
									mNotifyCharacteristic, false);
							mNotifyCharacteristic = null;
						}
						mBluetoothLeService.readCharacteristic(gattCharacteristic);
					}
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyCharacteristic = gattCharacteristic;
						mBluetoothLeService.setCharacteristicNotification(
								gattCharacteristic, true);
					}
				}

			}

		}
	}

	// ================= Barometric altitude ======================
	private SensorManager _mSensorMgr = null;
	// feeds pressure readings as altitude to the tracked location
	private SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// altometer
			if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {
				// Converts pressure to metres against standard sea-level pressure, with no local
				// calibration: a reading of 1013.25 hPa gives 0 m.
				double altitude = SensorManager.getAltitude(
						SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
						event.values[0]);
				_myLocation.onAltitudeChanged(altitude);

			}
		}
	};

	// ================================ TTS audio =========================

	private final class TtsInitListener implements TextToSpeech.OnInitListener {
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {
				if (Common.getLanguage().equals("1")) {
					tts.setLanguage(Locale.UK);
				} else if (Common.getLanguage().equals("2")) {
					tts.setLanguage(Locale.US);
				}
				tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

					@Override
					public void onStart(String utteranceId) {
						Log.i(TAG, "TTS start");

					}

					@Override
					public void onDone(String utteranceId) {
						// Counts each finished utterance; focus is released only when the last
						// part of an announcement finishes.
						utteranceCount++;
						if (utteranceId.equals(mostRecentUtteranceID)) {

							abandonAudioFocus();
						}

					}

					@Override
					public void onError(String utteranceId) {
						Log.e(TAG, "TTS error");
					}

				});
				utteranceCount = 0;
				// Set only after the progress listener is attached, so any play call that passes
				// the ttsLoad gate gets focus release on completion.
				ttsLoad = true;
			} else {
				tts = null;
				Toast.makeText(mContext, "Failed to initialize TTS engine.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean ttsLoad = false;
	private boolean liveInit = false;

	/**
	 * Only logs focus changes; ducking and resuming are left to the system and the other apps.
	 */
	private final class audioduck implements AudioManager.OnAudioFocusChangeListener {

		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.d(LOG_TAG, "AUDIOFOCUS_GAIN");
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
					Log.d(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
					break;
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					Log.d(LOG_TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.d(LOG_TAG, "AUDIOFOCUS_LOSS");
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.e(LOG_TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					break;
				case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
					Log.e(LOG_TAG, "AUDIOFOCUS_REQUEST_FAILED");
					break;
			}
		}
	}

	// Asks other apps to lower their audio while a GPS message is spoken

	private boolean requestAudioFocus() {
		Log.d("AudioFocus", "requestAudioFocus");
		if (!mAudioFocusGranted) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int result = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
						.setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
						.setAcceptsDelayedFocusGain(true)
						.setWillPauseWhenDucked(true)
						.build();
				result = audioManager.requestAudioFocus(audioFocusRequest);
			} else {
				result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			}
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mAudioFocusGranted = true;
			} else {
				Log.d("GPSTracker", ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
			}
		}
		return mAudioFocusGranted;
	}

	/**
	 * On API 26 and later with no stored request, result stays 0, which is not GRANTED, so the
	 * flag is left unchanged.
	 */
	private void abandonAudioFocus() {
		Log.d("AudioFocus", "abandonAudioFocus func");
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int result = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocusRequest != null) {
				result = audioManager.abandonAudioFocusRequest(audioFocusRequest);
				audioFocusRequest = null;
			}
		} else {
			result = audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
		}
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mAudioFocusGranted = false;
		} else {
			Log.d("GPSTracker", ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
		}

	}

	/**
	 * Splits on "|" and speaks only when the engine is idle and utteranceCount is 0. The first
	 * part flushes the queue, later parts are queued, and each is followed by 750 ms of silence.
	 * Example: "Time |1 hours |2 minutes " gives three parts.
	 */
	public void play(String voz) {
		Log.d("speakOut", "vozz antes tts " + utteranceCount);
		String[] array = voz.split("\\|");
		if (!tts.isSpeaking() && utteranceCount == 0) {
			Log.d("speakOut", "vozz " + voz);
			// re-start the Audio focus counter

			utteranceCount = 0;
			requestAudioFocus();
			final String EXTRA_PARAM_ID = "utteranceId";
			HashMap<String, String> legacyParams = new HashMap<>();
			legacyParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			// Before Lollipop, the utterance id sent is the number of parts rather than the
			// per-part id.
			legacyParams.put(EXTRA_PARAM_ID, String.valueOf(array.length));

			Bundle params = new Bundle();
			params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(array.length));
			for (int i = 0; i < array.length; i++) {
				// A new id is made on each pass, but only the last part is queued with it on
				// Lollipop and later, so mostRecentUtteranceID matches that part's onDone.
				mostRecentUtteranceID = UUID.randomUUID().toString();
				if (i == 0) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
						tts.speak(array[i].trim(), TextToSpeech.QUEUE_FLUSH, params, "");
					else
						tts.speak(array[i].trim(), TextToSpeech.QUEUE_FLUSH, legacyParams);
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						if (i == (array.length - 1))
							tts.speak(array[i].trim(), TextToSpeech.QUEUE_ADD, params, mostRecentUtteranceID);
						else
							tts.speak(array[i].trim(), TextToSpeech.QUEUE_ADD, params, "");

					} else
						tts.speak(array[i].trim(), TextToSpeech.QUEUE_ADD, legacyParams);
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					tts.playSilentUtterance(750, TextToSpeech.QUEUE_ADD, "");
				} else {
					tts.playSilence(750, TextToSpeech.QUEUE_ADD, null);
				}
			}

		}
	}

	/**
	 * Zero selects miles: 5 m/s becomes about 11.18 mph and 1000 m about 0.62 miles. Any other
	 * value selects kilometres: 5 m/s becomes 18 km/h and 1000 m becomes 1 km.
	 */
	public void setConversionUnits(int units) {
		if (units == 0) {
			_speedConversion = 2.2369362921f;
			_distanceConversion = 0.0006213712f;
		} else {
			_speedConversion = 3.6f;
			_distanceConversion = 1f / 1000f;
		}
	}
}
