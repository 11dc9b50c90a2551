// Stand-in for Google Mobile Ads: serves no interstitial; a load reports failure.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        // Always fails, synchronously; the real SDK fetches an ad asynchronously.
        callback.onAdFailedToLoad(new LoadAdError(3, "No ad: ads stand-in serves none"));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
