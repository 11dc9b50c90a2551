package com.galronor.tracking;

import android.app.Application;

/**
 * Hands Common the application context once, at process start, so its settings calls need none.
 */
public class TrackingApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Common.context = this;
    }
}
