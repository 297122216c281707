/*
 * Checks AppHelper against the real profile table and the public preference store: which pair of
 * profiles it reports as active, and which service class it starts for each serviceMode.
 */
package f.service

import app.service.core.database.Profile
import base.proxy.core.preference.AppPrefs
import com.brirozo.fast.HostTest
import com.github.shadowsocks.bg.ProxyService
import com.github.shadowsocks.bg.TransproxyService
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.database.PrivateDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The active profile and the service of the mode. */
@RunWith(RobolectricTestRunner::class)
class AppHelperTest : HostTest() {

    @Test
    fun activeProfileComesWithItsUdpFallback() {
        val dao = PrivateDatabase.instance.profileDao()
        // insert returns the new row's id, which becomes the udpFallback of the main profile.
        val udp = dao.insert(Profile().apply { name = "udp" })
        val id = dao.insert(Profile().apply { name = "main"; udpFallback = udp })
        // The profileId preference selects the active profile, and getActiveProfiles pairs it with
        // the profile its udpFallback names.
        AppPrefs.publicStore.putLong("profileId", id)

        val (profile, fallback) = AppHelper.getActiveProfiles()!!

        assertEquals("main", profile.name)
        assertEquals("udp", fallback?.name)
    }

    @Test
    fun startsTheServiceOfTheMode() {
        // Each mode must start its own service class; the next started service is read after each
        // call.
        for ((mode, service) in listOf("vpn" to VpnService::class, "proxy" to ProxyService::class,
                "transproxy" to TransproxyService::class)) {
            AppPrefs.publicStore.putString("serviceMode", mode)
            AppHelper.startProxyService()
            assertEquals(service.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
        AppPrefs.publicStore.putString("serviceMode", "other")
        // Any other mode makes startProxyService throw UnknownError.
        assertThrows(UnknownError::class.java) { AppHelper.startProxyService() }
    }
}
