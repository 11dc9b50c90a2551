package com.galronor.tracking.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import com.galronor.tracking.feedback.DataProvider;
import com.stock.trackportfolios.WayPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the run being recorded: each GPS fix updates speed, distance, ascent and time,
 * is added to the activity path and waypoints, and is stored as a row of this run in DataProvider.
 */
public class AdvancedLocation {
    private final ContentResolver resolver;
    private final int uuid;
    private Location lastLocation;
    private long firstTime = 0;
    private long time = 0;
    private double latitude, longitude, altitude;
    private double barometricAltitude;
    private boolean hasBarometer = false;
    private float speed, distance, accuracy, bearing;
    private double ascent, ascentRate, slope;
    private int heartRate = -1;
    private JSONArray path = new JSONArray();
    private JSONArray heartrate = new JSONArray();
    private ArrayList<WayPoint> waypoint = new ArrayList<>();

    public AdvancedLocation(Context context) {
        resolver = context.getContentResolver();
        // The run id is the userid of the last stored row plus one, 1 on an empty table.
        int id = 1;
        Cursor cursor = resolver.query(DataProvider.CONTENT_URI_MESSAGES, null, null, null, "_id ASC");
        if (cursor != null) {
            if (cursor.moveToLast()) {
                id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("userid"))) + 1;
            }
            cursor.close();
        }
        uuid = id;
    }

    public void onLocationChanged(Location location) {
        double newAltitude = hasBarometer ? barometricAltitude : location.getAltitude();
        if (lastLocation == null) {
            firstTime = location.getTime();
            speed = location.getSpeed();
        } else {
            float step = lastLocation.distanceTo(location);
            double seconds = (location.getTime() - time) / 1000.0;
            double climb = newAltitude - altitude;
            distance += step;
            if (climb > 0) {
                ascent += climb;
            }
            ascentRate = seconds > 0 ? climb / seconds : 0;
            slope = step > 0 ? climb / step : 0;
            speed = location.hasSpeed() ? location.getSpeed() : (seconds > 0 ? (float) (step / seconds) : 0);
        }
        lastLocation = location;
        time = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = newAltitude;
        accuracy = location.getAccuracy();
        bearing = location.getBearing();

        try {
            JSONObject point = new JSONObject();
            point.put("timestamp", getElapsedTime() / 1000);
            point.put("latitude", latitude);
            point.put("longitude", longitude);
            point.put("altitude", altitude);
            point.put("type", "gps");
            path.put(point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        waypoint.add(new WayPoint(latitude, longitude, altitude, new Date(time), heartRate));

        ContentValues values = new ContentValues();
        values.put("userid", String.valueOf(uuid));
        values.put("lat", String.valueOf(latitude));
        values.put("lng", String.valueOf(longitude));
        values.put("altitude", String.valueOf(altitude));
        values.put("time", String.valueOf(getElapsedTime() / 1000));
        values.put("at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
        if (heartRate >= 0) {
            values.put("heart_rate", String.valueOf(heartRate));
        }
        resolver.insert(DataProvider.CONTENT_URI_MESSAGES, values);
    }

    /**
     * Barometric altitude; once fed, it is the altitude of the later fixes.
     */
    public void onAltitudeChanged(double altitude) {
        barometricAltitude = altitude;
        hasBarometer = true;
    }

    public void setHeart_rate(int heartRate) {
        this.heartRate = heartRate;
        try {
            JSONObject sample = new JSONObject();
            sample.put("timestamp", getElapsedTime() / 1000);
            sample.put("heart_rate", heartRate);
            heartrate.put(sample);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONArray getPath() {
        return path;
    }

    public void setPath(JSONObject point) {
        path.put(point);
    }

    public JSONArray getHeartrate() {
        return heartrate;
    }

    public ArrayList<WayPoint> getWaypoint() {
        return waypoint;
    }

    public void setWP(WayPoint wayPoint) {
        waypoint.add(wayPoint);
    }

    public int getUUID() {
        return uuid;
    }

    /** Metres per second. */
    public float getSpeed() {
        return speed;
    }

    /** Metres since the first fix. */
    public float getDistance() {
        return distance;
    }

    /** Metres per second over the whole run. */
    public float getAverageSpeed() {
        long elapsed = getElapsedTime();
        return elapsed > 0 ? distance * 1000f / elapsed : 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Metres climbed since the first fix. */
    public double getAscent() {
        return ascent;
    }

    /** Metres climbed per second between the last two fixes. */
    public double getAscentRate() {
        return ascentRate;
    }

    /** Climb over horizontal distance between the last two fixes. */
    public double getSlope() {
        return slope;
    }

    public float getAccuracy() {
        return accuracy;
    }

    /** Milliseconds since the first fix. */
    public long getElapsedTime() {
        return time - firstTime;
    }

    public float getBearing() {
        return bearing;
    }

    /** Time of the last fix, epoch milliseconds. */
    public long getTime() {
        return time;
    }
}
