/*
 * Names the ad locations and records which ones have a waterfall running. A location with no flag
 * counts as not loading.
 */
package app.ads.state

object AdLocations {
    val locations = arrayOf(
        "AdLocationConnecting",
        "AdLocationLoading",
        "AdLocationHome",
        "AdLocationResult",
        "AdLocationMainBack",
        "AdLocationGift",
        "AdLocationSpeedUp",
    )

    //广告是不是正在加载
    val loadingFlags = mutableMapOf<String, Boolean>()
}
