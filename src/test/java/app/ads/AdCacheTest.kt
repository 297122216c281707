/*
 * Robolectric tests drive the process-wide AdCache through its public calls. Each test builds its
 * own config as a JSON object that maps a location to an array of waterfall entries, hands it to
 * applyConfig and starts loads with loadAd. Idling the main looper lets those loads finish without
 * real time passing. Results are read back through popCachedAd, hasCachedAd, adsByLocation and the
 * counts in RecordingAdCallback. Caps are set directly in limitsByLocation as Pair(show cap, click
 * cap), and shows are added with recordShow or by showing an ad.
 */
package app.ads

import android.content.Context
import android.os.Looper
import app.ads.admob.interstitial.AdMobInterstitial
import app.ads.base.AdController
import app.ads.cache.AdCacheCoroutine
import app.ads.cache.AdCacheScope
import app.ads.cache.AdLoadCallback
import app.ads.config.AdConfig
import app.ads.state.AdLocations
import app.ads.state.AdRequest2
import com.appstate.AdSettings
import com.brirozo.fast.HostTest
import com.brirozo.fast.model.SparkApplication
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The waterfall, the priority cache, validity, caps and waiting callbacks. */
@RunWith(RobolectricTestRunner::class)
class AdCacheTest : HostTest() {

    /**
     * Most tests use this one location and set up its config and caps themselves, because AdCache
     * state outlives each test.
     */
    private val loc = "AdLocationConnecting"

    /**
     * Builds one waterfall entry in the shape applyConfig reads; only id and level differ across
     * this file.
     */
    private fun entry(id: String, level: Int, type: String = "admob_interstitialAd") =
        JSONObject().put("id", id).put("typeOfAd", type).put("groupOfAd", "admob").put("level", level)

    /**
     * Builds an object with a single key, location, whose value is an array of the given entries
     * in the given order.
     */
    private fun configure(location: String, vararg entries: JSONObject) =
        AdCache.applyConfig(JSONObject().put(location, JSONArray(entries.toList())))

    /**
     * Runs everything queued on the main looper; a loadAd started before this call has reported
     * its result by the time it returns.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun shownAdIsCountedAndPersistedAndThenCapsTheLocation() {
        configure(loc, entry("unit-a", 1))
        // With a show cap of 1, the one show below uses up the location.
        AdCache.limitsByLocation[loc] = Pair(1, 0)
        // With no callback, the ad is only cached.
        AdCache.loadAd(loc, null)
        idle()

        val shown = RecordingAdCallback()
        (AdCache.popCachedAd(loc) as AdMobInterstitial).show(SparkApplication.appContext, 0, shown)
        idle()
        assertEquals(1, shown.shown)
        assertTrue(AdSettings.isAdShowing)
        val prefs = SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
        // Each show is counted both under the location and under total, and both counts are stored
        // in spark_info.
        assertEquals(1, prefs.getInt("${loc}_show", 0))
        assertEquals(1, prefs.getInt("total_show", 0))
        // After one more second of looper time, the ad no longer counts as showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AdSettings.isAdShowing)

        val again = RecordingAdCallback()
        // The location is capped now, so the load only reports through onLog.
        AdCache.loadAd(loc, again)
        assertEquals(1, again.logs)
    }

    @Test
    fun waterfallPassesAFailingEntryAndCachesTheNext() {
        // The failing entry has the higher level. The callback still hears exactly one load and no
        // error, and unit-b is the ad that ends up cached.
        configure(loc, entry("", 2), entry("unit-b", 1))
        val cb = RecordingAdCallback()
        AdCache.loadAd(loc, cb)
        idle()

        assertEquals(1, cb.loaded)
        assertEquals(0, cb.errors)
        assertEquals("unit-b", AdCache.popCachedAd(loc)!!.adData.adConfig.id)
    }

    @Test
    fun anAnswerAfterTheTimeoutResumesNoMoreAndTheLateAdIsStillCached() {
        val results = mutableListOf<AdController?>()
        for (id in listOf("", "late")) {
            // The ad is built directly instead of through applyConfig, so load can be called only
            // after the timeout has fired.
            val ad = AdMobInterstitial(AdRequest2(loc, AdConfig(id, "admob_interstitialAd", "admob", 1)))
            var callback: AdLoadCallback? = null
            // the waterfall's step: an 11 s timeout job beside the load's callback
            AdCacheScope.scope.launch {
                // The step stays suspended until either the timeout job or AdLoadCallback resumes
                // it, and results keeps whichever comes first.
                results += suspendCoroutine<AdController?> { c ->
                    callback = AdLoadCallback(c, launch { delay(11000L); c.resume(null) }, ad, this, ad.adData)
                }
            }
            // Twelve seconds of looper time pass the 11 s timeout, so the step has already resumed
            // with null before load starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
            // The load's answer now comes after the resume; resuming the same continuation a
            // second time would throw IllegalStateException.
            ad.load(app, callback!!)
            idle()
        }
        // Both runs recorded only the timeout's null.
        assertEquals(listOf(null, null), results)
        // The late success is still added to the location's cache.
        assertTrue(AdCache.adsByLocation[loc]!!.any { it.adData.adConfig.id == "late" })
    }

    @Test
    fun higherLevelPopsFirst() {
        for ((id, level) in listOf("low" to 1, "high" to 3)) {
            // Each waterfall holds a single config and is run to the end on its own, so "low" is
            // cached before "high".
            val waterfall = AdCacheCoroutine(loc, arrayOf(AdConfig(id, "admob_interstitialAd", "admob", level)), null)
            AdCacheScope.scope.launch { with(waterfall) { cacheAd() } }
            idle()
        }

        // Although it was cached second, the level-3 ad pops before the level-1 ad.
        assertEquals("high", AdCache.popCachedAd(loc)!!.adData.adConfig.id)
        assertEquals("low", AdCache.popCachedAd(loc)!!.adData.adConfig.id)
    }

    @Test
    fun expiredAdIsDropped() {
        configure(loc, entry("unit-a", 1))
        AdCache.loadAd(loc, null)
        idle()
        assertTrue(AdCache.hasCachedAd(loc))

        // Setting a timeout of 1 on the cached ad makes it count as expired.
        AdCache.adsByLocation[loc]!![0].adData.adTimeOut = 1L
        assertFalse(AdCache.hasCachedAd(loc))
        assertNull(AdCache.popCachedAd(loc))
        // popCachedAd removes the expired ad from the list; it does not merely skip it.
        assertTrue(AdCache.adsByLocation[loc]!!.isEmpty())
    }

    @Test
    fun cappedLocationReportsOnLogAndPopsNothing() {
        configure(loc, entry("unit-a", 1))
        AdCache.loadAd(loc, null)
        idle()
        // Two recorded shows reach the show cap of 2.
        AdCache.limitsByLocation[loc] = Pair(2, 0)
        AdCache.recordShow(loc)
        AdCache.recordShow(loc)

        val cb = RecordingAdCallback()
        AdCache.loadAd(loc, cb)
        // A capped load reports once through onLog, loads nothing and leaves no loading flag set
        // to true for the location.
        assertEquals(1, cb.logs)
        assertEquals(0, cb.loaded)
        assertNotEquals(true, AdLocations.loadingFlags[loc])
        assertNull(AdCache.popCachedAd(loc))
        // the total cap holds every location; a cap of 0 limits nothing
        assertFalse(AdCache.isLimitReached("AdLocationHome"))
        // The two shows recorded above also count toward total, so a total cap of 2 caps a
        // location that was never shown.
        AdCache.limitsByLocation["total"] = Pair(2, 0)
        assertTrue(AdCache.isLimitReached("AdLocationHome"))
    }

    @Test
    fun callbacksQueuedWhileALoadRunsAllHearTheResult() {
        configure(loc, entry("unit-a", 1))
        // Three callbacks queued before the looper runs share one load: each hears onLoadStart
        // once, and only one ad is cached.
        val waiting = List(3) { RecordingAdCallback() }
        waiting.forEach { AdCache.loadAd(loc, it) }
        idle()
        waiting.forEach { assertEquals(1, it.loaded) }
        assertEquals(1, AdCache.adsByLocation[loc]!!.size)

        // A location whose only entry fails: each waiting callback hears exactly one error.
        configure("AdLocationGift", entry("", 1))
        val failing = List(2) { RecordingAdCallback() }
        failing.forEach { AdCache.loadAd("AdLocationGift", it) }
        idle()
        failing.forEach { assertEquals(1, it.errors) }
    }
}
