package com.galronor.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings saved by SettingsActivity, as the rest of the app reads them.
 */
public class Common {
    static Context context;

    private static String get(String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultValue);
    }

    /** "0" miles, "1" kilometres. */
    public static String getConversionUnits() {
        return get("units", "1");
    }

    public static String getweightUnits() {
        return get("weight", "70");
    }

    public static String getUser() {
        return get("user", "");
    }

    public static boolean isTracking() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tracking", false);
    }

    /** Distance between spoken marks, in the chosen unit; "-1" is off. */
    public static String getDistanceTrigger() {
        return get("distance_trigger", "-1");
    }

    /** Minutes between spoken marks; "-1" is off. */
    public static String getTimeTrigger() {
        return get("time_trigger", "-1");
    }

    /** "1" UK English, "2" US English. */
    public static String getLanguage() {
        return get("language", "1");
    }
}
