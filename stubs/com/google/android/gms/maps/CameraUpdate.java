// Stand-in for Google Maps: a camera move (to a position).
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
