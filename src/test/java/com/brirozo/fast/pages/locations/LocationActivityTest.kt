/*
 * Drives the location picker the way MainActivity opens it for a result, and feeds its result back
 * by hand. openList clicks the location view, finds the matching request among the started
 * activities, builds the list from that intent and waits for its rows. rows renders each row as
 * text with "*" before the ticked one, and returnTo hands the list's result code and intent back
 * to main. Because the request field links openList to returnTo, returnTo must follow an openList
 * call. One test goes back through the back ad; the other picks while connected and checks that
 * the reconnect asks for the chosen server.
 */
package com.brirozo.fast.pages.locations

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.ads.AdCache
import app.locations.LocationCache
import app.vpn.model.ServerLocation
import com.appstate.AdSettings
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity
import f.service.AppHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult

/** Choosing a location from the main screen, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class LocationActivityTest : HostTest() {

    /**
     * Set by the latest openList and read by returnTo, so the result answers that exact request.
     */
    private lateinit var request: IntentForResult

    @Before
    fun reset() {
        // The location cache and the static selection outlive any one activity, so both are
        // cleared before each test; otherwise they would decide which rows show and which one is
        // ticked.
        LocationCache.locations = ArrayList()
        LocationActivity.selectedLocation = null
    }

    private fun openList(main: MainActivity): LocationActivity {
        main.findViewById<View>(R.id.locationView).performClick()
        // Keeps taking activities started for a result until one targets LocationActivity,
        // skipping any other screen main started; first throws if the queue runs dry before that.
        request = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == LocationActivity::class.java.name }
        val list = Robolectric.buildActivity(LocationActivity::class.java, request.intent).setup().get()
        // A count above one means at least one location row beyond the leading Fastest Servers
        // row.
        waitFor("the locations") { list.findViewById<ListView>(R.id.locationListView).adapter.count > 1 }
        return list
    }

    /** The rows' names, the ticked one marked with "*". */
    private fun rows(list: LocationActivity): List<String> {
        val view = list.findViewById<ListView>(R.id.locationListView)
        return (0 until view.adapter.count).map {
            val row = view.adapter.getView(it, null, view)
            // Each row is built fresh through the adapter, so rows outside the visible area are
            // read too.
            val ticked = row.findViewById<View>(R.id.selectedImg).visibility == View.VISIBLE
            (if (ticked) "*" else "") + row.findViewById<TextView>(R.id.locationName).text
        }
    }

    private fun tap(list: LocationActivity, position: Int) =
        shadowOf(list.findViewById<ListView>(R.id.locationListView)).performItemClick(position)

    private fun returnTo(main: MainActivity, list: LocationActivity) =
        shadowOf(main).receiveResult(request.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)

    @Test
    fun choiceGoesBackThroughTheBackAdAndShowsOnMain() {
        waitForAdConfig()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = openList(main)
        // With no choice made yet, the ticked first row shows that Fastest Servers is the
        // selection.
        assertEquals(listOf("*Fastest Servers", "United States", "Japan"), rows(list))

        // Picking a location while not connected ticks it and keeps the list open.
        tap(list, 2)
        assertEquals(listOf("Fastest Servers", "United States", "*Japan"), rows(list))
        assertFalse(list.isFinishing)
        // The back press is expected to go through this ad, so the test waits until the ad is
        // cached.
        waitFor("the back ad") { AdCache.hasCachedAd("AdLocationMainBack") }
        list.onBackPressed()
        assertTrue(AdSettings.isAdShowing)
        // While the ad shows, the list stays open; it finishes only once the ad closes.
        assertFalse(list.isFinishing)
        waitFor("the back ad to close") { list.isFinishing }

        returnTo(main, list)
        assertEquals("Japan", main.findViewById<TextView>(R.id.country2Text).text)
        val flag = main.findViewById<ImageView>(R.id.flagImg).drawable
        assertEquals(R.mipmap.unkonw, shadowOf(flag).createdFromResId)

        // the list fetched above is cached now: it opens from the cache with the choice ticked
        val asked = backend.requests().size
        assertEquals(listOf("Fastest Servers", "United States", "*Japan"), rows(openList(main)))
        // No request after the count may hit the server-list path, which proves that the second
        // openList was served from the cache.
        assertTrue(backend.requests().drop(asked).none { it.path.contains("serv/") })
    }

    @Test
    fun choiceWhileConnectedClosesTheListAndReconnectsThere() {
        waitForAdConfig()
        // A single cached location means the list shows exactly two rows.
        LocationCache.locations = arrayListOf(ServerLocation("Tokyo", "Japan", false, "JP1"))
        val service = hostVpnService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = main.findViewById<TextView>(R.id.vpnStateText)
        main.findViewById<View>(R.id.bgImgView).performClick()
        grantVpnPermission(main)
        // Connecting follows the host's order: click, grant the VPN permission, then start the
        // service by hand.
        startService(service)
        waitFor("Connected") { status.text == "Connected" }

        val list = openList(main)
        assertEquals(listOf("*Fastest Servers", "Japan"), rows(list))
        tap(list, 1)
        // While connected, a tap finishes the list at once instead of waiting for a back press.
        assertTrue(list.isFinishing)
        // Loads the connecting ad so that the reconnect on return has one to show.
        AdCache.loadAd("AdLocationConnecting", null)
        waitFor("the connecting ad") { AdCache.hasCachedAd("AdLocationConnecting") }
        // Requests are counted before the return, so the check below sees only those made by the
        // reconnect.
        val asked = backend.requests().size
        returnTo(main, list)
        assertTrue(AdSettings.isAdShowing)

        startService(service)
        waitFor("Connected again") { status.text == "Connected" }
        // An account request for JP1, the picked server's code, and the new active profile's
        // password show that the reconnect used the chosen location.
        assertTrue(backend.requests().drop(asked).any { it.path.contains("get_account") && it.params["nm_pgdql"] == "JP1" })
        assertEquals("stub-pw-jp-1", AppHelper.getActiveProfiles()!!.first.password)
    }
}
