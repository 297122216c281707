/*
 * Loads and shows an AdMob interstitial. load creates the SDK ad object once with the application
 * context. On each call it then reattaches an InterstitialListener, sets the unit id and requests
 * a fresh ad, and results come back through the inherited events. show displays the ad only when
 * it has loaded and isValid finds its expiry stamp unexpired; otherwise it reports a failure
 * through events.
 */
package app.ads.admob.interstitial

import android.content.Context
import android.os.Bundle
import app.ads.callback.AdCallback
import app.ads.fullscreen.FullscreenAd
import app.ads.state.AdRequest2
import app.analytics.Analytics
import com.appstate.AdSettings
import com.google.android.gms.ads.InterstitialAd
import com.brirozo.fast.model.SparkApplication

class AdMobInterstitial(adData: AdRequest2) :
    FullscreenAd(adData) {

    var interstitialAd: InterstitialAd? = null

    override fun load(
        context: Context,
        callback: AdCallback
    ) {
        // Runs first so that events forwards to this call's callback before any listener callback
        // can fire.
        super.load(
            context,
            callback
        )
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd(SparkApplication.appContext)
        }
        interstitialAd!!.adListener = InterstitialListener(this)
        interstitialAd!!.adUnitId = adData.adConfig.id
        interstitialAd!!.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
    }

    override fun show(
        context: Context,
        gravity: Int,
        callback: AdCallback
    ) {
        super.show(
            context,
            gravity,
            callback
        )
        val ad = interstitialAd
        if (ad != null && ad.isLoaded && isValid()) {
            // Set here and cleared again by the listener when the ad closes.
            AdSettings.isAdShowing = true
            ad.show()
            Analytics.logAdGet(adData.adRequestIp,adData.adRequestNation)
            val key = "adShow_Int1G"
            val params = Bundle()
            params.putString("place", place)
            Analytics.logEvent(key, params)
        } else {
            events.onAdFailed(
                this,
                "adData: $adData is Not prepared or not valid"
            )
        }
    }
}
