/*
 * Creates BeatServer, waits for its heartbeat request, destroys it and waits for a second one;
 * beat searches the backend's recorded requests by path and parameters.
 */
package com.widget

import com.brirozo.fast.HostTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The heartbeat reaches the backend while the service runs, and once more on destroy. */
@RunWith(RobolectricTestRunner::class)
class BeatServerTest : HostTest() {

    /**
     * A heartbeat matches on the heartbt path, the given pockets value and the app's package name
     * under extent.
     */
    private fun beat(state: String) = backend.requests().any {
        it.path.endsWith("/heartbt/") && it.params["pockets"] == state && it.params["extent"] == app.packageName
    }

    @Test
    fun beatsOnCreateAndOnDestroy() {
        val service = Robolectric.buildService(BeatServer::class.java).create()
        // basements is the pockets value sent after create, and administration the one sent on
        // destroy.
        waitFor("the heartbeat") { beat("basements") }
        service.destroy()
        waitFor("the last heartbeat") { beat("administration") }
    }
}
