// Stand-in for the Facebook Audience Network SDK: the members the app calls, plain views, no network.
// A native ad "loads" locally with a plain title, body and a solid icon.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

public class NativeAd {
    private final String placementId;
    private boolean loaded;

    public static class Image {
    }

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadAd() {
        loaded = true;
    }

    public String getAdTitle() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdBody() {
        return loaded ? "Ad " + placementId : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image() : null;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        if (image != null) {
            imageView.setImageDrawable(new ColorDrawable(Color.DKGRAY));
        }
    }

    /**
     * Empty here; the SDK would track clicks and impressions on the view.
     */
    public void registerViewForInteraction(View view) {
    }
}
