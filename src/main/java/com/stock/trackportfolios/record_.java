package com.stock.trackportfolios;

/**
 * The statistics summary: accumulated time of every run in s, total distance and average speed,
 * both in the chosen unit (per hour for the speed).
 */
public class record_ {
    private long time;
    private float distance;
    private float averageSpeed;

    public record_(long time, float distance, float averageSpeed) {
        this.time = time;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
    }

    public long getTime() {
        return time;
    }

    public float getDistance() {
        return distance;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }
}
