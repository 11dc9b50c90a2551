// Stand-in for Google Maps: draws nothing; keeps the markers and routes it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Ignored here; the real map animates its camera.
     */
    public void animateCamera(CameraUpdate update) {
    }

    /**
     * These getters are absent from the real GoogleMap.
     */
    public List<Marker> getMarkers() { return markers; }

    public List<PolylineOptions> getPolylines() { return polylines; }
}
