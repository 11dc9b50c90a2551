/*
 * Requests the fine-location permission as soon as the activity is created, then finishes on any
 * answer, granted or denied. A caller must check the permission itself once this activity has
 * closed.
 */
package com.galronor.tracking.permitions;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the fine-location permission the GPS tracking needs, and closes once answered.
 */
public class LocationActivity extends Activity {
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and grantResults are not read here.
        finish();
    }
}
