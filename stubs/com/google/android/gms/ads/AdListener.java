// Stand-in for Google Mobile Ads: banner load callbacks (no-ops unless overridden).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
