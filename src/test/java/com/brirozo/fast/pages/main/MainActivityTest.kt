package com.brirozo.fast.pages.main

import app.ads.AdCache
import android.view.View
import android.widget.TextView
import app.service.core.database.Profile
import base.proxy.core.database.ProfileStore
import base.proxy.core.preference.AppPrefs
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.brirozo.fast.pages.result.ResultActivity
import com.widget.BeatServer
import f.service.AppHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 and 5: connect and disconnect from the main screen, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {

    @Test
    fun tapConnectsToTheFastestServerAndTapAgainDisconnects() {
        val service = hostVpnService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = main.findViewById<TextView>(R.id.vpnStateText)

        main.findViewById<View>(R.id.bgImgView).performClick()
        grantVpnPermission(main)
        startService(service)
        waitFor("Connected") { status.text == "Connected" }
        val profile = AppHelper.getActiveProfiles()!!.first
        assertEquals(backend.port(), profile.remotePort)
        assertEquals(BeatServer::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        waitFor("the result page") { shadowOf(main).nextStartedActivity?.component?.className == ResultActivity::class.java.name }

        main.findViewById<View>(R.id.bgImgView).performClick()
        waitFor("Tap to connect") { status.text == "Tap to connect" }
        waitFor("the result page") { shadowOf(main).nextStartedActivity?.component?.className == ResultActivity::class.java.name }
    }
}
