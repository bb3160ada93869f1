/*
 * Wraps a Facebook Audience Network banner. An AdView is built with the fixed placement id, either
 * at construction or later through setAd, and is optionally attached to a LinearLayout and loaded.
 * Call destroy when its screen goes away.
 */
package com.download.music4share.utils;

import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FbBanner {
    private Context context;
    private AdView adView;
    private String adId = "YOUR_FB_BANNER_PLACEMENT_ID"; // facebook ad id

    public FbBanner(Context context) {
        this.context = context;
    }
    /**
     * Builds the AdView without attaching or loading it and leaves context null, so setAd on this
     * instance returns at once.
     */
    public FbBanner(Context context, AdSize size) {
        if (context == null || size == null) {return;}
        adView = new AdView(context, adId, size);
    }

    public FbBanner(Context context, LinearLayout container, AdSize size) {
        if (context == null || container == null || size == null) {return;}
        adView = new AdView(context, adId, size);
        container.addView(adView);
        adView.loadAd();
    }

    public void setAd(LinearLayout container, AdSize size) {
        if (context == null || container == null || size == null) {return;}
        adView = new AdView(context, adId, size);
        container.addView(adView);
        adView.loadAd();
    }

    public AdView adView() {
        return adView;
    }

    /**
     * Does nothing when no AdView was built.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

}
