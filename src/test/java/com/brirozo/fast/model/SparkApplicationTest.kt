/*
 * Checks what application start-up leaves behind by polling the "spark_info" preferences and the
 * requests the backend has recorded. The first test waits until three start-up effects have all
 * appeared. It then reads the last stats POST and proves the fetched config reached AdCache by
 * loading the gift location. The second test runs onCreate a second time while the backend answers
 * 500, and checks that the values stored earlier survive.
 */
package com.brirozo.fast.model

import android.app.NotificationManager
import android.content.Context
import androidx.work.impl.WorkManagerImpl
import app.ads.AdCache
import app.ads.callback.NoOpAdCallback
import com.brirozo.fast.HostTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What SparkApplication.onCreate does, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class SparkApplicationTest : HostTest() {
    private val prefs = app.getSharedPreferences("spark_info", Context.MODE_PRIVATE)

    @Test
    fun startUpFetchesAndAppliesTheAdConfigReportsStatsAndStoresTheIpCountry() {
        // The three effects may arrive in any order, so one condition waits for all of them; the
        // stored config only has to be non-empty here.
        waitFor("ad config, IP country and stats report") {
            prefs.getString("AdConfig", "")!!.isNotEmpty() && prefs.getString("personIp", "") == "US" &&
                backend.requests().any { it.method == "POST" && it.path == "/" }
        }
        // last picks the newest stats POST in case start-up sent more than one.
        val report = JSONObject(backend.requests().last { it.method == "POST" && it.path == "/" }.body)
        assertEquals("com.brirozo.fast", report.getJSONObject("am").getString("pk"))
        assertEquals("0123456789abcdef", report.getJSONObject("dm").getString("did"))
        var loaded = false
        // onLoadStart firing for AdLocationGift shows this location came from the applied config;
        // the callback only sets a flag that the next wait reads.
        AdCache.loadAd("AdLocationGift", object : NoOpAdCallback() {
            override fun onLoadStart() { loaded = true }
        })
        waitFor("the gift ad of the fetched config") { loaded }
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("service-vpn"))
    }

    @Test
    fun aRestartKeepsTheInstallTimeAndAFailedAdConfigAnswerKeepsTheStoredConfig() {
        waitForAdConfig()
        val asked = backend.requests().count { it.path.endsWith("/adv/") }
        // Seeds values a fresh start-up would not write, 1234 and an empty JSON object; commit
        // makes them visible before onCreate reads them.
        prefs.edit().putLong("installTime", 1234L).putString("AdConfig", "{}").commit()
        backend.failWith(500)
        // The finally block resets failWith to 0 even when an assertion fails, so later requests
        // in the test are not left failing.
        try {
            // Clears the WorkManager delegate so that the second onCreate can set up WorkManager
            // again.
            WorkManagerImpl.setDelegate(null)
            app.onCreate()
            waitFor("the second ad config request") { backend.requests().count { it.path.endsWith("/adv/") } > asked }
            // The rising count only shows that the request was sent; runFor(300) gives the 500
            // answer time to be handled before the stored values are read.
            runFor(300)
        } finally {
            backend.failWith(0)
        }
        assertEquals(1234L, prefs.getLong("installTime", 0))
        assertEquals("{}", prefs.getString("AdConfig", ""))
    }
}
