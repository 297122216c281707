// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /** How long a shown ad stays open before onAdClosed() is reported. */
    static final long CLOSE_DELAY_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** Posts the result: a non-empty unit id loads, an empty or null one fails with no fill. */
    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        final AdListener listener = adListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (unitId != null && !unitId.isEmpty()) {
                    loaded = true;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                } else {
                    loaded = false;
                    if (listener != null) {
                        listener.onAdFailedToLoad(new LoadAdError(3, "No fill for ad unit id: " + unitId));
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Only when loaded: posts onAdOpened() and onAdImpression(), then onAdClosed() a little later. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final AdListener listener = adListener;
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
                listener.onAdImpression();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, CLOSE_DELAY_MS);
    }
}
