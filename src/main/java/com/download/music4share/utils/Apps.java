package com.download.music4share.utils;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Apps extends Application {
    private Tracker mTracker;
    private String trackingId = "YOUR_ANALYTICS_TRACKING_ID"; // google analytics tracking id

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(trackingId);
        }
        return mTracker;
    }

}
