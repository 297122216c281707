/*
 * Walks one location's configs in order. For each one it loads an ad and suspends until the ad
 * answers or 11 seconds pass, and it stops at the first ad that comes back. A config is skipped at
 * once when its groupOfAd is not "admob" or its typeOfAd has no matching controller. At the end
 * the callback gets either onLoadStart or onError. The location's loading flag is then cleared, so
 * AdCache.loadAd can start another walk.
 */
package app.ads.cache

import app.ads.admob.interstitial.AdMobInterstitial
import app.ads.base.AdController
import app.ads.callback.AdCallback
import app.ads.config.AdConfig
import app.ads.nativead2.NativeAdAdapter
import app.ads.state.AdLocations
import app.ads.state.AdRequest2
import app.config.ApiUrls
import app.vpn.model.CurVpnState
import com.brirozo.fast.model.SparkApplication
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 按 waterfall 顺序加载广告位的广告，拿到一个就停止
internal class AdCacheCoroutine(
    private val adLocation: String,
    private val adConfigs: Array<AdConfig>,
    private val iAdCallBack: AdCallback?,
) {
    /**
     * The method is an extension on the caller's scope, so the timeout job is launched as a child
     * there. AdCache.loadAd runs it inside AdCacheScope.
     */
    suspend fun CoroutineScope.cacheAd() {
        AdLocations.loadingFlags[this@AdCacheCoroutine.adLocation] = true

        var result: AdController? = null
        var adConfig: AdConfig? = null
        for (ac in adConfigs) {
            adConfig = ac
            val adData = AdRequest2(adLocation, adConfig)
            when (adConfig.groupOfAd) {
                "admob" -> {
                    // The current host and city are recorded only while the VPN is connected;
                    // otherwise both stay "none".
                    if (CurVpnState.getInstance().isConnected) {
                        adData.adRequestIp = ApiUrls.host
                        adData.adRequestNation = ApiUrls.connectedCity
                    }
                }

                else -> {
                    continue
                }
            }

            // Both the timeout job and AdLoadCallback can resume this step. The callback cancels
            // the job when it answers and stays silent once the job has ended, so the first of the
            // two wins.
            result = suspendCoroutine { continuation ->
                // 11 秒后超时，进入下一个请求
                val job = launch {
                    delay(11000L)
                    continuation.resume(null)
                }

                val res = when (adData.adConfig.typeOfAd) {
                    "admob_interstitialAd" -> AdMobInterstitial(adData)
                    "admob_nativeAd" -> NativeAdAdapter(adData)
                    else -> null
                }
                if (res != null) {
                    res.load(
                        SparkApplication.appContext,
                        AdLoadCallback(continuation, job, res, this@cacheAd, adData),
                    )
                } else {
                    // An unknown typeOfAd resumes with null at once, which moves the loop on to
                    // the next config.
                    continuation.resume(null)
                }
            }


            if (result != null) {
                break
            }
        }

        // With an empty config array the loop never runs, so onError is reported.
        if (result != null) {
            iAdCallBack?.onLoadStart()
        } else {
            iAdCallBack?.onError("$adLocation 广告waterfall走完了但是没有按时返回的广告")
        }

        AdLocations.loadingFlags[this@AdCacheCoroutine.adLocation] = false
    }
}
