// Stand-in for the Google Mobile Ads SDK: the members the app calls, plain views, no network.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    final int heightDp;

    /**
     * Height only; the SDK's constructor takes width and height.
     */
    public AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
