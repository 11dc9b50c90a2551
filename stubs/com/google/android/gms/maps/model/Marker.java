// Stand-in for Google Maps: a marker kept by the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public LatLng getPosition() { return options.getPosition(); }
}
