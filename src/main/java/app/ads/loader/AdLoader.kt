/*
 * Process-wide map from ad location to the callbacks awaiting that location's current load.
 */
package app.ads.loader

import app.ads.callback.AdCallback

object AdLoader {
    // 广告位 -> 等待当前加载结果的回调
    val pendingRequests: MutableMap<String, MutableList<AdCallback?>> = mutableMapOf()
}
