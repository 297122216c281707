package app.ads

import android.content.Context
import app.ads.base.AdController
import app.ads.cache.AdCacheCoroutine
import app.ads.cache.AdCacheScope
import app.ads.callback.AdCallback
import app.ads.callback.NoOpAdCallback
import app.ads.config.AdConfig
import app.ads.loader.AdLoader
import app.ads.state.AdLocations
import app.provider.Prefs
import com.brirozo.fast.model.SparkApplication
import kotlinx.coroutines.launch
import org.json.JSONObject

object AdCache {

    @JvmField
    val adsByLocation = mutableMapOf<String, ArrayList<AdController>>()

    // (shows, clicks) per location and under "total"
    val shownCounts: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    // (show cap, click cap) per location and under "total"; 0 means no cap
    val limitsByLocation: MutableMap<String, Pair<Int, Int>> = mutableMapOf()

    // waterfall configs per location, in the order they are tried
    private val configsByLocation = mutableMapOf<String, Array<AdConfig>>()

    // the day the show and click counts belong to
    var dayTime = 0L
        private set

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

    /**
     * A capped location loads nothing and reports onLog; a cached ad answers at once; otherwise
     * the callback waits in AdLoader.pendingRequests until the location's waterfall ends.
     */
    fun loadAd(location: String, callback: AdCallback?) {
        if (isLimitReached(location)) {
            callback?.onLog("$location is limited")
            return
        }
        if (hasCachedAd(location)) {
            callback?.onLoadStart()
            return
        }
        AdLoader.pendingRequests.getOrPut(location) { mutableListOf() }.add(callback)
        if (AdLocations.loadingFlags[location] == true) {
            return
        }
        // Set here as well as in the waterfall, so a second call before it starts only waits.
        AdLocations.loadingFlags[location] = true
        val waiting = object : NoOpAdCallback() {
            override fun onLoadStart() {
                takeWaiting(location).forEach { it?.onLoadStart() }
            }

            override fun onError(msg: String) {
                takeWaiting(location).forEach { it?.onError(msg) }
            }
        }
        val waterfall = AdCacheCoroutine(location, configsByLocation[location] ?: emptyArray(), waiting)
        AdCacheScope.scope.launch {
            with(waterfall) { cacheAd() }
        }
    }

    private fun takeWaiting(location: String): List<AdCallback?> {
        val list = AdLoader.pendingRequests[location] ?: return emptyList()
        val taken = list.toList()
        list.clear()
        return taken
    }

    /**
     * Removes and returns the first (highest level) valid ad, or null when the location is capped
     * or has none.
     */
    fun popCachedAd(location: String): AdController? {
        removeInvalidAds(location)
        if (isLimitReached(location)) {
            return null
        }
        val ads = adsByLocation[location]
        return if (ads.isNullOrEmpty()) null else ads.removeAt(0)
    }

    fun hasCachedAd(location: String): Boolean {
        return adsByLocation[location]?.any { it.isValid() } == true
    }

    fun isLimitReached(location: String): Boolean {
        return reachedCap(location) || reachedCap("total")
    }

    private fun reachedCap(key: String): Boolean {
        val (shows, clicks) = shownCounts[key] ?: Pair(0, 0)
        val (showCap, clickCap) = limitsByLocation[key] ?: Pair(0, 0)
        return (showCap > 0 && shows >= showCap) || (clickCap > 0 && clicks >= clickCap)
    }

    // counts a show for this location and for the total, and stores both counts
    fun recordShow(location: String) {
        val (showCount, clickCount) = shownCounts[location] ?: Pair(0, 0)
        val (showCountT, clickCountT) = shownCounts["total"] ?: Pair(0, 0)
        shownCounts[location] = Pair(showCount + 1, clickCount)
        shownCounts["total"] = Pair(showCountT + 1, clickCountT)
        Prefs.putInt("${location}_show", showCount + 1)
        Prefs.putInt("total_show", showCountT + 1)
    }

    fun saveDayTime(t: Long) {
        dayTime = t
        SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
            .edit()
            .putLong("dayTime", t)
            .commit()
    }

    // false: the stored config ("" when none); true: the fallback after it failed to parse, "" (none)
    fun getAdConfig(fallback: Boolean): String {
        if (fallback) {
            return ""
        }
        return SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
            .getString("AdConfig", "") ?: ""
    }

    /**
     * {"<location>": [{"id", "typeOfAd", "groupOfAd", "level"}, ...], ...} replaces every
     * location's configs; null leaves none.
     */
    fun applyConfig(config: JSONObject?) {
        val parsed = mutableMapOf<String, Array<AdConfig>>()
        config?.keys()?.forEach { location ->
            val arr = config.optJSONArray(location) ?: return@forEach
            parsed[location] = Array(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                AdConfig(
                    id = obj.optString("id"),
                    typeOfAd = obj.optString("typeOfAd"),
                    groupOfAd = obj.optString("groupOfAd", "admob"),
                    level = obj.optInt("level")
                )
            }
        }
        configsByLocation.clear()
        configsByLocation.putAll(parsed)
    }
}
