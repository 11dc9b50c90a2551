// Stand-in for Google Maps: a marker icon, drawn by no one.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
