/*
 * Forwards every AdCallback event to a delegate that can be replaced. While delegate is null, each
 * event is dropped. The field is read on every call, so swapping it only redirects later events.
 * Subclasses can override single events and still forward the rest.
 */
package app.ads.callback

import app.ads.base.AdController

open class DelegatingAdCallback(
    // 实现接口：所有方法委托给同一个实例
    @JvmField var delegate: AdCallback? = null
) : AdCallback {
    override fun onLoadStart() {
        delegate?.onLoadStart()
    }

    override fun onAdReady(iBaseAd: AdController, wfCache: Boolean) {
        delegate?.onAdReady(iBaseAd, wfCache)
    }

    override fun onAdFailed(ad: AdController?, msg: String) {
        delegate?.onAdFailed(ad, msg)
    }

    override fun onAdShown(iBaseAd: AdController) {
        delegate?.onAdShown(iBaseAd)
    }

    override fun onClosed() {
        delegate?.onClosed()
    }

    override fun onAdClicked(iBaseAd: AdController) {
        delegate?.onAdClicked(iBaseAd)
    }

    override fun onError(msg: String) {
        delegate?.onError(msg)
    }

    override fun onLog(msg: String) {
        delegate?.onLog(msg)
    }
}
