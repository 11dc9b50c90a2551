package com.galronor.tracking.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The altitudes of the run, reduced to one value per bar of the tracking screen's graph.
 */
public class AltitudeGraphReduce {
    private static final int BARS = 14;
    private static AltitudeGraphReduce instance;
    private final List<Integer> altitudes = new ArrayList<>();

    public static synchronized AltitudeGraphReduce getInstance() {
        if (instance == null) {
            instance = new AltitudeGraphReduce();
        }
        return instance;
    }

    public void addAltitude(int altitude, long time, float distance) {
        altitudes.add(altitude);
    }

    /** One value per bar: the mean of that bar's share of the altitudes, oldest on the left. */
    public int[] getGraphData() {
        int[] data = new int[BARS];
        int n = altitudes.size();
        for (int i = 0; i < BARS && n > 0; i++) {
            int from = i * n / BARS;
            int to = Math.max((i + 1) * n / BARS, from + 1);
            long sum = 0;
            for (int j = from; j < to; j++) {
                sum += altitudes.get(j);
            }
            data[i] = (int) (sum / (to - from));
        }
        return data;
    }

    public int getMax() {
        int max = 0;
        for (int value : getGraphData()) {
            max = Math.max(max, value);
        }
        return max;
    }
}
