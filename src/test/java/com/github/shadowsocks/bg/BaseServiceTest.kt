package com.github.shadowsocks.bg

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.service.core.database.Profile
import base.proxy.core.binder.IVpnService
import base.proxy.core.binder.ServiceBinder
import base.proxy.core.binder.TrafficReport
import base.proxy.core.database.ProfileStore
import base.proxy.core.preference.AppPrefs
import base.proxy.core.service.ConnectionState
import base.proxy.core.service.ConnectionState.Connected
import base.proxy.core.service.ConnectionState.Connecting
import base.proxy.core.service.ConnectionState.Stopped
import base.proxy.core.service.ConnectionState.Stopping
import com.brirozo.fast.HostTest
import com.brirozo.fast.pages.main.MainActivity
import f.service.AppHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** The started service as the app sees it through ServiceBinder. */
@RunWith(RobolectricTestRunner::class)
class BaseServiceTest : HostTest() {
    /**
     * Every state the listener reports, in order; the tests compare the whole sequence.
     */
    private val states = mutableListOf<ConnectionState>()
    /**
     * Only onStateChanged records anything; the other callbacks are left empty.
     */
    private val listener = object : ServiceBinder.Listener {
        override fun onServiceConnected(service: IVpnService) {}
        override fun onServiceDisconnected() {}
        override fun onStateChanged(state: ConnectionState, profileName: String?, msg: String?) {
            states += state
        }
        override fun onTrafficSample(timeStamp: Long) {}
        override fun onTraffic(timeStamp: Long, stats: TrafficReport) {}
        override fun onBindingDied() {}
    }

    /** Does the host's part: starts the service for a profile at 127.0.0.1:[port], bound by the app first. */
    private fun start(port: Int): BaseService {
        val profile = ProfileStore.createProfile(Profile().apply { host = "127.0.0.1"; remotePort = port })
        AppPrefs.publicStore.putLong("profileId", profile.id)
        // AppHelper starts the service of the current mode; the started intent is then taken from
        // the shadow application instead of being run.
        AppHelper.startProxyService()
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(VpnService::class.java, intent).create()
        // Makes bindService in the app return this instance's binder for ACTION_BIND, so
        // ServiceBinder talks to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component,
            controller.get().onBind(Intent(BaseService.ACTION_BIND)))
        ServiceBinder(Handler(Looper.getMainLooper()), true).bind(app, listener)
        // Idling delivers the bind, so the listener is registered before startCommand begins
        // connecting.
        shadowOf(Looper.getMainLooper()).idle()
        // startCommand(0, 1) passes no flags and start id 1.
        return controller.startCommand(0, 1).get()
    }

    @Test
    fun connectsToAReachableServerAndStops() {
        // The socket closes once Connected is reached, and the stop is issued only after that.
        val service = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            start(server.localPort).also { waitFor("Connected") { states.lastOrNull() == Connected } }
        }
        BaseService.stop(app)
        waitFor("Stopped") { states.last() == Stopped }
        // A reachable server gives exactly four states, with Stopping between Connected and
        // Stopped.
        assertEquals(listOf(Connecting, Connected, Stopping, Stopped), states)
        // isStoppedBySelf shows the service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopsWhenTheServerIsUnreachable() {
        // Binding port 0 and closing the socket at once yields a loopback port on which nothing
        // listens.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val service = start(closedPort)
        waitFor("Stopped") { states.lastOrNull() == Stopped }
        // An unreachable server goes straight from Connecting to Stopped, with no Stopping in
        // between.
        assertEquals(listOf(Connecting, Stopped), states)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationOpensMainActivity() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val notification = shadowOf(start(server.localPort)).lastForegroundNotification
            // The foreground notification is read right after startCommand returns; its channel
            // and its tap target are checked here.
            assertEquals("service-vpn", notification.channelId)
            assertEquals(ComponentName(app, MainActivity::class.java),
                shadowOf(notification.contentIntent).savedIntent.component)
            // Waiting for Connected inside use keeps the server open until the connection attempt
            // finishes.
            waitFor("Connected") { states.lastOrNull() == Connected }
        }
    }
}
