package com.brirozo.fast.viewmodel

import app.ads.AdCache
import app.ads.fullscreen.FullscreenAd
import com.brirozo.fast.model.SparkApplication

/**
 * A new location chosen while connected: the connecting ad first when one is cached, and the
 * reconnect once it is closed (or at once without an ad).
 */
class ConnectAfterAdCoroutine(private val viewModel: MainViewModel, private val callback: AdCompleteCallback) {
    suspend fun execute() {
        val ad = AdCache.popCachedAd("AdLocationConnecting")
        if (ad is FullscreenAd) {
            ad.place = "nation"
            ad.show(SparkApplication.appContext, -1, callback)
        } else {
            callback.onAdFailed(ad, "no ad")
        }
    }
}
