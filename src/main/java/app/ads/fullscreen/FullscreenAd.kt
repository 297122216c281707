/*
 * Adds a place label to BaseAd for full-screen ads; load and show just forward to BaseAd, which
 * rebinds the events delegate.
 */
package app.ads.fullscreen

import android.content.Context
import app.ads.base.BaseAd
import app.ads.callback.AdCallback
import app.ads.state.AdRequest2

abstract class FullscreenAd(requestData: AdRequest2) :
    BaseAd(requestData) {

    override fun load(
        context: Context,
        callback: AdCallback
    ) {
        super.load(
            context,
            callback
        )
    }

    /**
     * Empty until a caller sets it; sent as the analytics place value.
     */
    var place: String = ""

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
    }
}
