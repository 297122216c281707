/*
 * Implements every AdCallback method as an empty body, so passing it as a load callback means no
 * ad event gets any reaction.
 */
package com.brirozo.fast.pages.main

import app.ads.base.AdController
import app.ads.callback.AdCallback

class AdCallbackStub : AdCallback {
    override fun onLog(msg: String) {}

    override fun onLoadStart() {}

    override fun onAdReady(iBaseAd: AdController, isReady: Boolean) { }

    override fun onAdFailed(iBaseAd: AdController?, msg: String) { }

    override fun onAdShown(iBaseAd: AdController) { }

    override fun onClosed() { }

    override fun onAdClicked(iBaseAd: AdController) { }

    override fun onError(msg: String) { }

}
