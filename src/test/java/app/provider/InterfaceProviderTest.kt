/*
 * Calls InterfaceProvider.getLocations against the stub backend and runs the main looper until the
 * caller's callback fires. The test then compares LocationCache with what the stub answered.
 * Failures are produced with backend.failWith and reset in a finally block.
 */
package app.provider

import app.locations.LocationCache
import app.vpn.model.ServerLocation
import com.brirozo.fast.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The loading screen's locations: serv/ answers fill LocationCache; a failed answer keeps it. */
@RunWith(RobolectricTestRunner::class)
class InterfaceProviderTest : HostTest() {

    @Test
    fun locationsAreFetchedIntoTheCacheBeforeTheCallerHears() {
        // The cache starts empty, so any entries seen can only come from the stub's answer.
        LocationCache.locations = ArrayList()
        var seen: List<String>? = null
        // The callback reads LocationCache itself, which proves the cache is filled before the
        // caller is called.
        InterfaceProvider.getLocations { seen = LocationCache.locations.map { it.cityCode } }
        waitFor("the locations") { seen != null }
        assertEquals(listOf("US1", "JP1"), seen)
        assertEquals("United States", LocationCache.locations[0].name)
    }

    @Test
    fun aFailedOrUnreadableAnswerKeepsTheCacheAndStillReachesTheCaller() {
        // 200 comes with the stub's plain-text body, which is not JSON
        for (status in listOf(503, 200)) {
            // A single known entry, which must survive the failed answer.
            LocationCache.locations = arrayListOf(ServerLocation("Paris", "France", false, "FR1"))
            // The stub now answers with this status; failWith(0) in finally resets it even if the
            // wait times out.
            backend.failWith(status)
            var code = -1
            try {
                InterfaceProvider.getLocations { code = it.code }
                waitFor("the answer $status") { code != -1 }
            } finally {
                backend.failWith(0)
            }
            // The caller still hears the response, and its code is the stub's status.
            assertEquals(status, code)
            assertEquals(listOf("FR1"), LocationCache.locations.map { it.cityCode })
        }
    }
}
