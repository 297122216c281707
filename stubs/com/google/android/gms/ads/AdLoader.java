// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * No request reaches the network and the AdRequest is ignored: every non-empty unit id is filled
 * with a gray placeholder ad on the main looper, whereas the real SDK fetches ads from Google's
 * servers and may find no fill even for a valid id.
 */
public class AdLoader {

    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.adListener = builder.adListener;
    }

    /**
     * Posts the result: a non-empty unit id yields a NativeAd derived from it (onNativeAdLoaded,
     * then onAdLoaded); an empty or null one fails with no fill.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId != null && !adUnitId.isEmpty()) {
                    NativeAd ad = new NativeAd(
                            "Ad " + adUnitId,
                            "Stand-in native ad for " + adUnitId,
                            "Open",
                            new NativeAd.Image(new ColorDrawable(Color.GRAY)),
                            new MediaContent(new ColorDrawable(Color.LTGRAY)),
                            adListener);
                    if (nativeAdLoadedListener != null) {
                        nativeAdLoadedListener.onNativeAdLoaded(ad);
                    }
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(3, "No fill for ad unit id: " + adUnitId));
                }
            }
        });
    }

    public static class Builder {

        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
