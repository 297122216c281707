/*
 * Forwards AdMob listener events from one NativeAdAdapter to its events object: close, load
 * failure and click are passed on, and the other overrides only call super.
 */
package app.ads.nativead2

import android.os.Bundle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import app.analytics.Analytics

class NativeAdListener(val adapter: NativeAdAdapter) : AdListener() {
    override fun onAdOpened() {
        super.onAdOpened()
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // Closing the ad reports the adapter as ready and passes its enabled flag along.
        adapter.events.onAdReady(adapter, adapter.enabled)
    }

    override fun onAdFailedToLoad(e: LoadAdError?) {
        super.onAdFailedToLoad(e)
        // With a null error or message, a text naming the ad location is sent instead.
        adapter.events.onError(e?.message?:"${adapter.adData.adLocation} onAdFailedToLoad")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
    }

    override fun onAdClicked() {
        super.onAdClicked()
        adapter.events.onAdClicked(adapter)
        Analytics.apply {
            logAdGet(adapter.adData.adRequestIp, adapter.adData.adRequestNation)
            val bundle = Bundle()
            bundle.putString("place", adapter.place)
            // A click is also logged to Analytics, tagged with the adapter's place.
            this.logEvent("adClick_NatG", bundle)
        }

    }

    override fun onAdImpression() {
        super.onAdImpression()
    }
}
