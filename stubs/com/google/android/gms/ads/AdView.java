// Stand-in for the Google Mobile Ads SDK: the members the app calls, plain views, no network.
// A banner "loads" locally: it shows its ad unit in a grey bar of the size's height.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        setHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The request is ignored and no AdListener is called.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad " + adUnitId);
    }
}
