/*
 * Translates AdMob interstitial callbacks into calls on the owning ad's events and into analytics
 * logs. A successful load goes to onLoadStart, which stamps the ad's expiry. Opening reports the
 * ad as shown, and closing clears the global showing flag and reports the ad ready again.
 */
package app.ads.admob.interstitial

import android.os.Bundle
import app.analytics.Analytics
import com.appstate.AdSettings
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class InterstitialListener(val ad: AdMobInterstitial) : AdListener() {
    override fun onAdClicked() {
        super.onAdClicked()
        ad.events.onAdClicked(ad)
        Analytics.logAdGet(ad.adData.adRequestIp,ad.adData.adRequestNation)
        val key = "adClick_IntG"
        val params = Bundle()
        params.putString("place", ad.place)
        Analytics.logEvent(key, params)
    }

    override fun onAdClosed() {
        super.onAdClosed()
        AdSettings.isAdShowing = false
        ad.events.onAdReady(ad, ad.enabled)
    }

    override fun onAdFailedToLoad(adError: LoadAdError?) {
        super.onAdFailedToLoad(adError)

        // With no error object, the ad's location is used to build the message instead.
        ad.events.onError(
            adError?.message ?: "${ad.adData.adLocation} onAdFailedToLoad"
        )
    }

    override fun onAdImpression() {
        super.onAdImpression()

    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        // The expiry window starts here, when loading has finished, not when the request began.
        ad.events.onLoadStart()
    }

    override fun onAdOpened() {
        super.onAdOpened()

        ad.events.onAdShown(ad)
        Analytics.logAdGet(ad.adData.adRequestIp,ad.adData.adRequestNation)
        val key = "adShow_Int2G"
        val params = Bundle()
        params.putString("place", ad.place)
        Analytics.logEvent(key, params)
    }
}
