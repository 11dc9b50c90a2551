/*
 * Holds one track point as final fields, and is Serializable so it can be placed in an Intent
 * extra. The Date is kept as passed, without a copy.
 */
package com.stock.trackportfolios;

import java.io.Serializable;
import java.util.Date;

/**
 * One recorded point of a run, with its heart rate; it travels in an Intent.
 */
public class WayPoint implements Serializable {
    private final double latitude;
    private final double longitude;
    private final double elevation;
    private final Date time;
    /**
     * AdvancedLocation passes -1 when no heart rate is known. GpxWriter writes only values above
     * 0.
     */
    private final int heartRate;

    public WayPoint(double latitude, double longitude, double elevation, Date time, int heartRate) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
        this.heartRate = heartRate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getElevation() {
        return elevation;
    }

    public Date getTime() {
        return time;
    }

    public int getHeartRate() {
        return heartRate;
    }
}
