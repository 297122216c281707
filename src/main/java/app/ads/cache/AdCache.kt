package app.ads.cache

import app.ads.base.AdController

object AdCache {

    @JvmField
    val adsByLocation = mutableMapOf<String, ArrayList<AdController>>()

    // 只保留仍然有效的广告
    fun removeInvalidAds(location: String) {
        // A location with no list gets an empty one, so after this call adsByLocation[location] is
        // never null.
        val existingAds = adsByLocation[location]
        val validAds = if (existingAds == null) {
            arrayListOf()
        } else {
            arrayListOf<AdController>().apply {
                existingAds.forEach { ad ->
                    if (ad.isValid()) {
                        add(ad)
                    }
                }
            }
        }
        adsByLocation[location] = validAds
    }
}
