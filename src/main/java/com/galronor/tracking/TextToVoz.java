package com.galronor.tracking;

import java.util.Locale;

/**
 * The progress announcement GPSTracker speaks, one utterance per "|"-separated part. Distance and
 * speeds arrive already in the chosen unit: 0 miles and mph, anything else kilometres and km/h.
 */
public class TextToVoz {
    public String getTextToVoz(int units, double distance, float speed, float avgSpeed, int hours, int minutes,
            int seconds, long heartRateTime, int heartRate) {
        String distanceUnit = (units == 0) ? "miles" : "kilometers";
        String speedUnit = (units == 0) ? "miles per hour" : "kilometers per hour";
        String voz = "Distance | " + distance + " | " + distanceUnit + " | Time ";
        if (hours != 0) {
            voz = voz + "|" + hours + " hours ";
        }
        if (minutes != 0) {
            voz = voz + "|" + minutes + " minutes ";
        }
        if (seconds != 0) {
            voz = voz + "|" + seconds + " Seconds ";
        }
        voz = voz + "| Speed | " + String.format(Locale.US, "%.1f", speed) + " | " + speedUnit
                + " | Average Speed | " + String.format(Locale.US, "%.1f", avgSpeed) + " | " + speedUnit;
        // A reading counts only while fresh, as in GPSTracker's own heart-rate announcement.
        if (heartRate > 0 && (System.currentTimeMillis() - heartRateTime) < 5000L) {
            voz = voz + " | Current Heart Rate | " + heartRate + " | beats per minutes";
        }
        return voz;
    }
}
