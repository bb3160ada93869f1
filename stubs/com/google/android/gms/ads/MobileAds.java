// Stand-in for the Google Mobile Ads SDK: the members the app calls, plain views, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does no SDK setup.
     */
    public static void initialize(Context context, String appId) {
    }
}
