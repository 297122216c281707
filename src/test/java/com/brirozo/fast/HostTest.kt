package com.brirozo.fast

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.ads.loader.AdLoader
import app.ads.state.AdLocations
import app.vpn.model.CurVpnState
import base.proxy.core.service.ConnectionState
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend
import java.time.Duration

/**
 * The host's part for the app's Robolectric tests: the stub backend on loopback (started with the
 * app's endpoints pointed at it by HostSetup, before SparkApplication.onCreate), WorkManager reset
 * after each test, and the main looper driven while answers come from other threads.
 */
abstract class HostTest {

    companion object {
        val backend: StubBackend by lazy {
            StubBackend.start(0).also { System.setProperty("fast.api.base", it.baseUrl()) }
        }
    }

    val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The host's part for the VPN service: created now and handed to bindService, so the app's
     * ServiceBinder gets its binder; [startService] runs it once the app has started it.
     */
    fun hostVpnService(): ServiceController<VpnService> {
        val controller = Robolectric.buildService(VpnService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnService::class.java), controller.get().onBind(Intent(BaseService.ACTION_BIND))
        )
        return controller
    }

    /** The user grants the VPN permission that [activity] asked for; the system asks no more. */
    fun grantVpnPermission(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    fun startService(controller: ServiceController<VpnService>) {
        var intent: Intent? = null
        waitFor("the app to start the VPN service") {
            while (intent == null) {
                val next = shadowOf(app).nextStartedService ?: break
                if (next.component?.className == VpnService::class.java.name && next.action == null) intent = next
            }
            intent != null
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    @After
    fun resetWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    /** The current VPN state is process-wide: the next test starts not connected. */
    @After
    fun resetVpnState() {
        CurVpnState.getInstance().state = ConnectionState.Idle
    }

    /**
     * Waits for the ad config that start-up fetches from the backend to be stored and applied.
     * AdCache is process-wide: loads that an earlier test's end cut off are forgotten first.
     */
    fun waitForAdConfig() {
        AdLocations.loadingFlags.clear()
        AdLoader.pendingRequests.clear()
        val prefs = app.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
        waitFor("the ad config") { prefs.contains("AdConfig") }
        runFor(100)
    }

    /** Runs the main looper (and its clock) until [done] holds; network answers come from threads. */
    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        var ok = done()
        while (!ok && System.currentTimeMillis() < end) {
            step()
            ok = done()
        }
        assertTrue("timed out waiting for $what", ok)
    }

    /** Runs the main looper for about [ms] of real time, its clock moving with it. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
