// Stand-in for Google Maps: a marker kept by the map, with its icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public LatLng getPosition() { return options.getPosition(); }

    public String getTitle() { return options.getTitle(); }

    public BitmapDescriptor getIcon() { return icon; }
}
