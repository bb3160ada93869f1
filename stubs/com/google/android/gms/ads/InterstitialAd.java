// Stand-in for the Google Mobile Ads SDK: the members the app calls, plain views, no network.
// An interstitial "loads" at once and is used up when shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows nothing; the SDK opens a full-screen ad.
     */
    public void show() {
        loaded = false;
    }
}
