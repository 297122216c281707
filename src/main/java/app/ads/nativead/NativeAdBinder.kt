/*
 * Fills an AdMob NativeAdView from a NativeAd using the views passed in, then returns the same
 * view. Each view is first registered as the matching asset view. It is then given the ad's text,
 * image or media, or made invisible when that asset is null.
 */
package app.ads.nativead

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

fun NativeAdView.bindNativeAd(
    nativeAd: NativeAd,
    icon: ImageView,
    mediaView: MediaView,
    headlineView: TextView,
    bodyView: TextView,
    callToAction: Button
): View {

    // Registered before filling, so the callToActionView and iconView reads below return these
    // same views.
    iconView = icon
    this.mediaView = mediaView
    this.headlineView = headlineView
    this.bodyView = bodyView
    this.callToActionView = callToAction

    when {
        nativeAd.headline == null -> {
            // INVISIBLE rather than GONE keeps the slot's space, so the layout does not shift.
            headlineView.visibility = View.INVISIBLE
        }
        else -> {
            headlineView.visibility = View.VISIBLE
            headlineView.text = nativeAd.headline
        }
    }

    when {
        nativeAd.body == null -> {
            bodyView.visibility = View.INVISIBLE
        }
        else -> {
            bodyView.visibility = View.VISIBLE
            bodyView.text = nativeAd.body
        }
    }

    when {
        nativeAd.callToAction == null -> {
            callToActionView.visibility = View.INVISIBLE
        }
        else -> {
            callToActionView.visibility = View.VISIBLE
            (callToActionView as Button).text = nativeAd.callToAction
        }
    }
    when {
        nativeAd.icon == null -> {
            iconView.visibility = View.INVISIBLE
        }
        else -> {
            (iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            iconView.visibility = View.VISIBLE
        }
    }
    this.mediaView.mediaContent = nativeAd.mediaContent
    // Done last, after every asset view has been set and filled.
    this.setNativeAd(nativeAd)
    return this
}
