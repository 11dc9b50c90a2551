// Stand-in for Google Maps: a marker icon (a default pin of a given hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() { return hue; }
}
