/*
 * Base for the ad classes, holding the request data and one shared events callback. events
 * forwards to whichever callback the latest load or show passed in. When loading finishes, events
 * stamps an expiry time that isValid checks. Shown and click events also run the replaceable
 * onOpened and onClicked hooks, which record counts in AdCache.
 */
package app.ads.base

import android.content.Context
import app.ads.AdCache
import app.ads.callback.AdCallback
import app.ads.callback.DelegatingAdCallback
import app.ads.state.AdRequest2
import com.brirozo.fast.model.SparkApplication

abstract class BaseAd(override val adData: AdRequest2) : AdController {
    var enabled = true

    override fun isValid(): Boolean {
        // A zero timeout means no load has finished yet, so the ad is invalid. For example, a load
        // finishing at 1,000,000 ms keeps the ad valid through 4,100,000 ms.
        return adData.adTimeOut != 0L && adData.adTimeOut >= System.currentTimeMillis()
    }

    override fun load(context: Context, callback: AdCallback) {
        events.delegate = callback
    }

    override fun show(context: Context, type: Int, callback: AdCallback) {
        events.delegate = callback
    }

    /**
     * 所有回调都会调用的一些回调
     */
    val events = object : DelegatingAdCallback() {

        override fun onLoadStart() {
            // the loaded ad stays valid for 3100000 ms
            adData.adTimeOut = System.currentTimeMillis() + 3100000

            super.onLoadStart()
        }

        override fun onAdShown(iBaseAd: AdController) {
            super.onAdShown(iBaseAd)
            // Because of the safe call, setting onOpened to null skips show recording but the
            // event is still forwarded.
            onOpened?.invoke()
        }

        // A click runs onClicked, which is where click counts are recorded.
        override fun onAdClicked(iBaseAd: AdController) {
            super.onAdClicked(iBaseAd)
            onClicked?.invoke()
        }
    }

    var onOpened: (() -> Unit)? = {
        AdCache.recordShow(adData.adLocation)
    }

    // counts a click for this location and for the total, and stores both counts
    var onClicked: (() -> Unit)? = {
        AdCache.run {
            val place = adData.adLocation
            // Pairs are (shows, clicks) and only the click count rises, so (5, 2) becomes (5, 3);
            // a missing entry counts from (0, 0).
            val (showCount, clickCount) = (shownCounts[place] ?: Pair(0, 0)).let {
                it.first to it.second + 1
            }
            val (showCountT, clickCountT) = (shownCounts["total"] ?: Pair(0, 0)).let { it.first to it.second + 1 }
            shownCounts[place] = Pair(showCount, clickCount)
            shownCounts["total"] = Pair(showCountT, clickCountT)
            val key = "${place}_click"
            SparkApplication.appContext.getSharedPreferences(
                "spark_info",
                Context.MODE_PRIVATE
            )
                .edit()
                .putInt(key, clickCount)
                .commit()
            SparkApplication.appContext.getSharedPreferences(
                "spark_info",
                Context.MODE_PRIVATE
            )
                .edit()
                .putInt("total_click", clickCountT)
                .commit()
        }
    }

}
