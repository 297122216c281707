/*
 * Gives every AdCallback event an empty body. Listeners such as the waiting callback in
 * AdCache.loadAd and AdLoadCallback then override only the events they need.
 */
package app.ads.callback

import app.ads.base.AdController

open class NoOpAdCallback : AdCallback {
    override fun onLoadStart() {

    }

    override fun onAdReady(iBaseAd: AdController, wfCache: Boolean) {
        // 空实现
    }

    override fun onAdFailed(ad: AdController?, msg: String) {
        // 空实现
    }

    override fun onAdShown(iBaseAd: AdController) {
        // 空实现
    }

    override fun onClosed() {
        // 空实现
    }

    override fun onAdClicked(iBaseAd: AdController) {
        // 空实现
    }

    override fun onError(msg: String) {
        // 空实现
    }

    override fun onLog(msg: String) {
        // 空实现
    }

}
