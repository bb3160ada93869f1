// Stand-in for the Facebook Audience Network SDK: the members the app calls, plain views, no network.
// A banner "loads" locally: it shows its placement in a grey bar of the size's height.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    /**
     * No AdListener is ever called, unlike the SDK, which reports load results to one.
     */
    public void loadAd() {
        setText("Ad " + placementId);
    }

    public void destroy() {
        setText("");
    }
}
