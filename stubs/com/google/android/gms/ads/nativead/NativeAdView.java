// Stand-in for the Google Mobile Ads (AdMob) SDK, which cannot be had here.
// Loads and shows report through the listeners on the main looper.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;

/**
 * An impression is reported each time setNativeAd gets an ad, not once the view shows on screen as
 * in the real SDK, and only the call-to-action view reports clicks, where the SDK takes clicks on
 * every registered asset view.
 */
public class NativeAdView extends FrameLayout {

    private View iconView;
    private MediaView mediaView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View headlineView) {
        this.headlineView = headlineView;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View bodyView) {
        this.bodyView = bodyView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View callToActionView) {
        this.callToActionView = callToActionView;
    }

    /**
     * Records the ad, reports an impression to the loader's AdListener, and makes a click on the
     * registered call-to-action view report onAdClicked() to it.
     */
    public void setNativeAd(final NativeAd ad) {
        this.nativeAd = ad;
        if (ad == null) {
            return;
        }
        AdListener listener = ad.getAdListener();
        if (listener != null) {
            listener.onAdImpression();
        }
        if (callToActionView != null) {
            callToActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdListener clickListener = ad.getAdListener();
                    if (clickListener != null) {
                        clickListener.onAdClicked();
                    }
                }
            });
        }
    }
}
