/*
 * Base for native ads: subclasses supply destroy and the loaded ad object, and reportShown records
 * a show in AdCache.
 */
package app.ads.base2

import app.ads.AdCache
import app.ads.base.BaseAd
import app.ads.state.AdRequest2

/**
 * Base native advertisement class
 */
abstract class BaseNativeAd(adData: AdRequest2) : BaseAd(adData) {

    abstract fun destroy()

    abstract fun getAd(): Any?

    var place: String = ""

    fun reportShown() {
        AdCache.recordShow(adData.adLocation)
    }

}
