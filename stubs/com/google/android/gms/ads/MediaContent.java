// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** What a native ad hands to MediaView: here just a main image. */
public class MediaContent {

    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
