/*
 * Builds ResultActivity after setting the shared CurVpnState, which decides the page's look. look
 * reduces that look to the background resource id, the state text and the visibility of the
 * speed-up group, so each test compares a single list. The connected test also follows the native
 * ad into adFrame and runs a speed-up during which back does nothing until it completes.
 */
package com.brirozo.fast.pages.result

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ads.AdCache
import app.vpn.model.CurVpnState
import base.proxy.core.service.ConnectionState
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The result page's two looks, its native ad and its speed-up. */
@RunWith(RobolectricTestRunner::class)
class ResultActivityTest : HostTest() {

    private fun look(page: ResultActivity) = listOf(
        shadowOf(page.findViewById<ImageView>(R.id.resultBgImg).drawable).createdFromResId,
        page.findViewById<TextView>(R.id.stateText).text.toString(),
        page.findViewById<View>(R.id.speedGroup).visibility
    )

    @Test
    fun connectedPageBindsItsAdOnceAndSpeedsUpWithBackBlocked() {
        waitForAdConfig()
        CurVpnState.getInstance().state = ConnectionState.Connected
        val controller = Robolectric.buildActivity(ResultActivity::class.java).setup()
        val page = controller.get()
        assertEquals(listOf(R.mipmap.succeed_background, page.getString(R.string.result_connect), View.VISIBLE), look(page))

        val frame = page.findViewById<FrameLayout>(R.id.adFrame)
        waitFor("the result ad") { frame.childCount > 0 }
        assertTrue(frame.getChildAt(0) is NativeAdView)
        // A second ad is cached before pause and resume, to check whether resuming binds it.
        AdCache.loadAd("AdLocationResult", null)
        waitFor("another result ad") { AdCache.hasCachedAd("AdLocationResult") }
        controller.pause().resume()
        // Still one child and the ad still cached: resuming keeps the first ad and leaves the new
        // one unused.
        assertEquals(1, frame.childCount)
        assertTrue(AdCache.hasCachedAd("AdLocationResult"))

        page.findViewById<View>(R.id.speedUpBg).performClick()
        // Back during the speed-up is ignored, so the page stays open.
        page.onBackPressed()
        assertFalse(page.isFinishing)
        waitFor("the speed-up to complete") { page.findViewById<View>(R.id.speedCompleteGroup).visibility == View.VISIBLE }
        assertEquals("100", page.findViewById<TextView>(R.id.speedingProText).text)
        page.onBackPressed()
        // Once the speed-up has completed, back finishes the page.
        assertTrue(page.isFinishing)
    }

    @Test
    fun disconnectedPageHasTheDisconnectedLook() {
        // Stopped gives the disconnected background and text and hides the speed-up group.
        CurVpnState.getInstance().state = ConnectionState.Stopped
        val page = Robolectric.buildActivity(ResultActivity::class.java).setup().get()
        assertEquals(listOf(R.mipmap.disconnected_background, page.getString(R.string.result_disconnect), View.GONE), look(page))
    }
}
