// Stand-in for the Facebook Audience Network SDK: the members the app calls, plain views, no network.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {
    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }
}
