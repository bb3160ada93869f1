/*
 * Bundles AdMob and Google Analytics calls for one Activity. The constructor initializes
 * MobileAds, builds one shared AdRequest and prepares an interstitial. admob adds a banner to a
 * layout and analytics sends a screen view. LoadAds and displayInterstitial preload and show the
 * interstitial, with showing limited by a time kept in SmartPreferences.
 */
package com.download.music4share.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleLibs {
    private Activity activity;
    private Context context;
    private Tracker mTracker;

    private AdRequest adRequest;
    public  String bannerID = "YOUR_ADMOB_BANNER_AD_UNIT_ID"; // admob banner ad id
    private InterstitialAd interstitial;
    public  String interstitialID  = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID"; // admob interstitial ad id
    private SmartPreferences smartPreferences;
    private String appId = ""; // admob app id

    public GoogleLibs(Context context) {
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
        smartPreferences = new SmartPreferences(context);
        MobileAds.initialize(context, appId);

        adRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(interstitialID);
    }

    public void admob(LinearLayout adview) {
        if (adview == null) { return; }
        AdView admob = new AdView(context);
        admob.setAdSize(AdSize.BANNER);
        admob.setAdUnitId(bannerID);
        admob.loadAd(adRequest);
        adview.addView(admob);
    }

    public void analytics() {
        if (activity == null) { return; }
        // Assumes the application object is Apps, which supplies the tracker; the screen name sent
        // is the package name.
        Apps application = (Apps) activity.getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(activity.getPackageName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void LoadAds() {
        if (!interstitial.isLoaded()) {
            interstitial.loadAd(adRequest);
        }
    }

    /**
     * Shows only if loaded and more than 5 * 60 * 1000 = 300000 ms have passed since the stored
     * time, then updates it. For example, after a show at 1000000 the next is allowed after
     * 1300000. If nothing is loaded it starts a load instead, so a later call can show it.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            Long admobtime = smartPreferences.getAdmobTime();
            Long timenow = System.currentTimeMillis();
            if (timenow > (admobtime + (5 * 60 * 1000))) { // 1 Menit = 60000
                interstitial.show();
                smartPreferences.updateAdmobTime();
            }
        } else {
            interstitial.loadAd(adRequest);
        }
    }

}
