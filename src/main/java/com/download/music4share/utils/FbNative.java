/*
 * Loads and shows Facebook Audience Network native ads. The constructor picks one mode from
 * adNumber, either a single NativeAd or a NativeAdsManager asking for several, and the getter for
 * the other mode returns null. A loaded ad is shown either by setDisplay, which fills the app's
 * own adunit layout, or by getView, which lets the SDK render a stock template.
 */
package com.download.music4share.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.download.music4share.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;

public class FbNative {
    private Context context;
    private NativeAdsManager nativeAdsManager;
    private NativeAd nativeAd;

    public FbNative(Context context, int adNumber) {
        if (context == null) {return;}
        this.context = context;
        String nativeId = "YOUR_FB_NATIVE_PLACEMENT_ID"; // fb ad id
        // adNumber 0 means one NativeAd; any other value, e.g. 3, builds a manager that requests 3
        // ads.
        if (adNumber == 0) {
            nativeAd = new NativeAd(context, nativeId);
        } else {
            nativeAdsManager = new NativeAdsManager(context, nativeId, adNumber);
        }
    }

    public NativeAdsManager getNativeAdsManager() {
        return nativeAdsManager;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public Boolean setDisplay(NativeAd ad, LinearLayout container) {
        if (ad == null || container == null || context == null) {return false;}
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater == null) {return false;}
        // Inflated with attachToRoot false so layout params come from container, then added
        // explicitly on the next line.
        RelativeLayout nativeAdContainer = (RelativeLayout) inflater.inflate(R.layout.adunit, container, false);
        if (nativeAdContainer == null) {return false;}
        container.addView(nativeAdContainer);

        ImageView adIcon = nativeAdContainer.findViewById(R.id.native_ad_icon);
        TextView adTitle = nativeAdContainer.findViewById(R.id.native_ad_title);
        TextView adBody = nativeAdContainer.findViewById(R.id.native_ad_body);
        LinearLayout adChoicesContainer = nativeAdContainer.findViewById(R.id.adChoices);

        adTitle.setText(ad.getAdTitle());
        adBody.setText(ad.getAdBody());
        NativeAd.Image adIconImage = ad.getAdIcon();
        NativeAd.downloadAndDisplayImage(adIconImage, adIcon);
        // override is always false here, so the AdChoices view is always inserted first in its
        // container.
        @SuppressWarnings("PointlessBooleanExpression") boolean override = false;
        if (!override) {
            AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);
            adChoicesContainer.addView(adChoicesView, 0);
        }
        // Registers the whole unit, so a tap anywhere in it counts as an ad click.
        ad.registerViewForInteraction(nativeAdContainer);
        return true;
    }

    /**
     * Returns null when the constructor got a null context or the ad is null.
     */
    public View getView(NativeAd ad, NativeAdView.Type type) {
        if (context == null) {return null;}
        if (ad == null) {return null;}
        return NativeAdView.render(context, ad, type);
    }

}
