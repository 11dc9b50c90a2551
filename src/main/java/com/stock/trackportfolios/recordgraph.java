package com.stock.trackportfolios;

import android.util.Pair;

import java.util.List;

/**
 * One graph of the statistics: its labels (a run's date, a month or a year) with their distances.
 */
public class recordgraph {
    private List<Pair<String, Float>> values;

    public recordgraph(List<Pair<String, Float>> values) {
        this.values = values;
    }

    public List<Pair<String, Float>> getValues() {
        return values;
    }
}
