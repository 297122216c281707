// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {

    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private AdListener adListener;

    /** adListener is the loader's listener, told of impressions and clicks by NativeAdView. */
    public NativeAd(String headline, String body, String callToAction, Image icon,
                    MediaContent mediaContent, AdListener adListener) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.mediaContent = mediaContent;
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    /** The loader's listener, or null once destroyed. */
    public AdListener getAdListener() {
        return adListener;
    }

    /** After this the ad reports no more impressions or clicks. */
    public void destroy() {
        adListener = null;
    }

    public static class Image {

        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
