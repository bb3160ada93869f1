/*
 * Loads a drawable resource by id with the context's theme, using VectorDrawableCompat before API
 * 21 so vector resources also inflate on older devices.
 */
package com.download.music4share.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;

public class ImageVector {

    @SuppressWarnings("all")
    public Drawable getDrawable(Context context, Resources res, int icon) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = VectorDrawableCompat.create(res, icon, context.getTheme());
        } else {
            // This themed getDrawable overload exists from API 21.
            drawable = res.getDrawable(icon, context.getTheme());
        }
        return drawable;
    }

}
