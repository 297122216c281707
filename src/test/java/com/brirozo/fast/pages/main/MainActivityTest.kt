/*
 * Exercises the main screen through one ActivityController kept in a field, so the helpers and
 * lifecycle calls act on the activity that open built most recently. Views are read as text or as
 * the resource id a drawable was made from, and ad shows are read from AdCache.shownCounts.
 * Connecting takes the host's steps in order: tap the big button, grant the VPN permission, then
 * start the service handed out by hostVpnService. Tests that never start the service check only
 * what happens before that point. The backend records every request, so tests can assert which
 * server or account was asked for.
 */
package com.brirozo.fast.pages.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads.AdCache
import app.service.core.database.Profile
import app.vpn.model.ServerLocation
import base.proxy.core.database.ProfileStore
import base.proxy.core.preference.AppPrefs
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.brirozo.fast.pages.result.ResultActivity
import com.widget.BeatServer
import f.service.AppHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Connect, disconnect and speed-up on the main screen, against the stub backend and the service stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {

    /**
     * Set by open; every helper goes through main, so a test must call open before any of them.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()

    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main
    }
    private fun tap(id: Int) = main.findViewById<View>(id).performClick()
    private fun status() = main.findViewById<TextView>(R.id.vpnStateText).text.toString()
    /**
     * createdFromResId compares drawables by the resource they were made from rather than by their
     * pixels.
     */
    private fun image(id: Int) = shadowOf(main.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * first is the location's show count; the !! fails the test if the location is missing from
     * shownCounts.
     */
    private fun shown(location: String) = AdCache.shownCounts[location]!!.first
    private fun resultPageOpens(): Intent {
        var page: Intent? = null
        waitFor("the result page") {
            // Each poll takes the next started activity and keeps it only if it is ResultActivity,
            // so other activities started in between are consumed and skipped.
            page = shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ResultActivity::class.java.name }
            page != null
        }
        return page!!
    }

    @Test
    fun tapConnectsToTheFastestServerAndTapAgainDisconnects() {
        val service = hostVpnService()
        waitForAdConfig()
        open()
        // The connect tap is expected to show this ad, so it must be cached first.
        waitFor("the connecting ad") { AdCache.hasCachedAd("AdLocationConnecting") }

        tap(R.id.bgImgView)
        grantVpnPermission(main)
        startService(service)
        waitFor("Connected") { status() == "Connected" }
        assertEquals(R.mipmap.home_button_conneted, image(R.id.vpnStateImg))
        assertEquals(R.mipmap.background_blue, image(R.id.redBgImg))
        val profile = AppHelper.getActiveProfiles()!!.first
        // The active profile points at the backend's port, so the fastest server came from the
        // backend's answer.
        assertEquals(backend.port(), profile.remotePort)
        // Connecting also starts BeatServer, the service that sends the heartbeat.
        assertEquals(BeatServer::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, shown("AdLocationConnecting"))
        resultPageOpens()

        controller.pause().resume() // back from the result page, which loads the ads again
        waitFor("the connecting ad") { AdCache.hasCachedAd("AdLocationConnecting") }
        tap(R.id.bgImgView)
        waitFor("Tap to connect") { status() == "Tap to connect" }
        assertEquals(R.mipmap.disconnect, image(R.id.vpnStateImg))
        assertEquals(R.mipmap.background_red, image(R.id.redBgImg))
        // Disconnecting stops the same BeatServer.
        assertEquals(BeatServer::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The result page opened by the disconnect is built here before waiting for the connecting
        // location's second show.
        Robolectric.buildActivity(ResultActivity::class.java, resultPageOpens()).setup()
        waitFor("the disconnect ad") { shown("AdLocationConnecting") == 2 }
    }

    @Test
    fun speedUpRunsTo100InEightSecondsOrSoonerWithACachedAd() {
        waitForAdConfig()
        // Keeps the fetched config so that it can be applied again for the second run.
        val config = JSONObject(app.getSharedPreferences("spark_info", 0).getString("AdConfig", "")!!)
        // An empty config leaves no speed-up ad, so the first run has to take the full time.
        AdCache.applyConfig(JSONObject())
        open()
        val complete = main.findViewById<View>(R.id.speedCompleteGroup)
        // One run without the ad and one with it: with the ad the progress must reach 100 in under
        // 8000 ms, and without it in no less.
        for (withAd in listOf(false, true)) {
            if (withAd) AdCache.applyConfig(config)
            val start = SystemClock.uptimeMillis()
            tap(R.id.speedUpBg)
            // 30000 ms leaves room for the full run without an ad.
            waitFor("the completion group", 30000) { complete.visibility == View.VISIBLE }
            val took = SystemClock.uptimeMillis() - start
            assertEquals("100", main.findViewById<TextView>(R.id.speedingProText).text.toString())
            // took is measured on SystemClock.uptimeMillis, the clock Robolectric advances while
            // waiting, so it counts simulated time.
            assertTrue("took $took", if (withAd) took < 8000 else took >= 8000)
            waitFor("the layout to hide") { main.findViewById<View>(R.id.speedupingLayout).visibility == View.GONE }
        }
        // Only the run with the ad shows it, so the count is one.
        assertEquals(1, shown("AdLocationSpeedUp"))
    }

    @Test
    fun speedUpAbortsAfterATripToBackground() {
        open()
        tap(R.id.speedUpBg)
        // Leaving during the run hides the speed-up layout at once.
        controller.pause().stop()
        assertEquals(View.GONE, main.findViewById<View>(R.id.speedupingLayout).visibility)
        controller.start().resume()
        // The failure is reported by toast only once the screen is back.
        assertEquals("Fail to speed up", ShadowToast.getTextOfLatestToast())
        // Idling 10 seconds, past the 8-second run, shows that the completion group never appears
        // after the abort.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.GONE, main.findViewById<View>(R.id.speedCompleteGroup).visibility)
    }

    @Test
    fun noNetworkOrNoAccountsEndsTheAttemptWithAToast() {
        open()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // Null active network info is the no-internet case; the value saved in network is put back
        // afterwards.
        shadowOf(cm).setActiveNetworkInfo(null)
        tap(R.id.bgImgView)
        grantVpnPermission(main)
        assertEquals("No internet, please check", ShadowToast.getTextOfLatestToast())
        assertEquals("Tap to connect", status())

        shadowOf(cm).setActiveNetworkInfo(network)
        tap(R.id.locationView) // a location that has no accounts
        val nowhere = ServerLocation("Nowhere", "Nowhere", false, "XX1")
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        // Delivers the Nowhere choice directly as the picker's result under the ChoiceLocation
        // extra, without building the list.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("ChoiceLocation", nowhere))
        tap(R.id.bgImgView)
        waitFor("Connect Failed") { ShadowToast.getTextOfLatestToast() == "Connect Failed" }
        assertEquals("Tap to connect", status())
        // The account request names XX1, so the failure comes from that location's account answer
        // and not from the network.
        assertTrue(backend.requests().any { it.path.endsWith("/get_account/") && it.params["nm_pgdql"] == "XX1" })
    }

    @Test
    fun unreachableServerEndsIdle() {
        val service = hostVpnService()
        open()
        tap(R.id.bgImgView)
        grantVpnPermission(main)
        // A stored profileId shows a server was picked and the service is next, while the status
        // still reads Connecting….
        waitFor("the fastest server stored") { AppPrefs.publicStore.getLong("profileId") != null }
        assertEquals("Connecting…", status())
        // The server goes away before the service reaches it: nothing listens on port 9.
        val gone = ProfileStore.createProfile(Profile().apply { host = "127.0.0.1"; remotePort = 9 })
        // Overwriting profileId makes the service start with the unreachable profile.
        AppPrefs.publicStore.putLong("profileId", gone.id)
        startService(service)
        waitFor("Tap to connect") { status() == "Tap to connect" }
        assertEquals(R.mipmap.disconnect, image(R.id.vpnStateImg))
        // Drains every started activity; none may be the result page, since a failed connect ends
        // idle without opening it.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }
        assertFalse(opened.contains(ResultActivity::class.java.name))
    }
}
