/*
 * Each test configures AdLocationHome with a single native entry, sets up MainActivity with
 * Robolectric, lets the main looper run and then inspects adFrame. The cooldown test then pauses
 * and resumes the same activity, moving lastAdShownTime back by hand between resumes. Bound ads
 * are also checked through the show counts that AdCache keeps for the location.
 */
package app.ads

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity
import com.google.android.gms.ads.nativead.NativeAdView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The home screen binds a cached native ad into adFrame, else hides the frame. */
@RunWith(RobolectricTestRunner::class)
class HomeNativeAdTest : HostTest() {
    /**
     * The controller is kept so the cooldown test can pause and resume the same activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun homeFrameWith(unitId: String): FrameLayout {
        val entry = JSONObject().put("id", unitId).put("typeOfAd", "admob_nativeAd")
            .put("groupOfAd", "admob").put("level", 1)
        // The config is applied before the activity is set up, so its start finds the native
        // entry.
        AdCache.applyConfig(JSONObject().put("AdLocationHome", JSONArray().put(entry)))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Lets the ad load and the binding queued on the main looper run.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.adFrame)
    }

    @Test
    fun cachedNativeAdIsBoundIntoTheFrame() {
        val frame = homeFrameWith("unit-native")
        assertEquals(View.VISIBLE, frame.visibility)
        assertTrue(frame.getChildAt(0) is NativeAdView)
        // Binding the ad into the frame counts as one show for the location.
        assertEquals(1, AdCache.shownCounts["AdLocationHome"]!!.first)
    }

    @Test
    fun aNewAdIsBoundOnlyAfterTheCooldown() {
        val frame = homeFrameWith("unit-native")
        val first = frame.getChildAt(0)
        // A resume right after the first bind: an ad is cached again, but the frame keeps its
        // first view because the cooldown has not passed.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AdCache.hasCachedAd("AdLocationHome"))
        assertSame(first, frame.getChildAt(0))
        controller.get().lastAdShownTime -= 10_000 // the cooldown runs on wall-clock time
        // With the last show moved 10 000 ms back, this resume binds a new view and the show count
        // reaches 2.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(first, frame.getChildAt(0))
        assertEquals(2, AdCache.shownCounts["AdLocationHome"]!!.first)
    }

    @Test
    fun frameHidesWhenNoAdLoads() {
        val frame = homeFrameWith("")
        // The frame is hidden with INVISIBLE, not GONE, and has no children.
        assertEquals(View.INVISIBLE, frame.visibility)
        assertEquals(0, frame.childCount)
    }
}
