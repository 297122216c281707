// Stand-in for the VPN core's services (the tunnel needs a device): each one only checks that the active profile's
// server can be reached and reports the state a real tunnel would.
package com.github.shadowsocks.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import base.proxy.core.binder.IVpnService
import base.proxy.core.binder.IVpnServiceCallback
import base.proxy.core.service.ConnectionState
import f.service.AppHelper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/**
 * A start goes to the foreground, reports Connecting and, on its own thread, makes one TCP connect
 * of at most two seconds to the first active profile's host and port, then reports Connected or
 * stops itself; the stop broadcast turns a Connecting or Connected service into Stopping, then
 * Stopped. Every report carries a null message, so an unreachable server ends in Stopped with no
 * error text, unlike the shadowsocks services, whose stop on failure passes the error's message.
 */
abstract class BaseService(private val channel: String) : Service() {
    companion object {
        /** The action of the intents that bind the services. */
        const val ACTION_BIND = "com.brirozo.fast.action.SERVICE"
        private const val ACTION_STOP = "com.brirozo.fast.action.STOP"
        private const val NOTIFICATION_ID = 1
        private const val CONNECT_TIMEOUT_MS = 2000

        /** Stops the running service, whichever mode it is. */
        fun stop(context: Context) = context.sendBroadcast(Intent(ACTION_STOP).setPackage(context.packageName))
    }

    @Volatile
    private var state = ConnectionState.Idle
    private var profileName: String? = null
    private val callbacks = CopyOnWriteArraySet<IVpnServiceCallback>()

    private val binder = LocalBinder()

    private inner class LocalBinder : Binder(), IVpnService {
        override val state get() = this@BaseService.state.ordinal
        override fun registerCallback(cb: IVpnServiceCallback) {
            callbacks.add(cb)
        }
        override fun unregisterCallback(cb: IVpnServiceCallback) {
            callbacks.remove(cb)
        }
        /** The stand-in sends no traffic reports. */
        override fun stopListeningForTraffic(cb: IVpnServiceCallback) {}
    }

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopRunning()
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(ACTION_STOP)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stopReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(stopReceiver, filter)
    }

    override fun onBind(intent: Intent): IBinder? = if (intent.action == ACTION_BIND) binder else null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentIntent(AppHelper.pendingIntentFactory?.invoke(this))
            .build())
        report(ConnectionState.Connecting)
        thread(name = "connect") {
            val profile = try {
                AppHelper.getActiveProfiles()?.first
            } catch (e: IOException) {
                null
            }
            profileName = profile?.name
            val reached = profile != null && try {
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), CONNECT_TIMEOUT_MS) }
                true
            } catch (e: IOException) {
                false
            } catch (e: IllegalArgumentException) { // no such port
                false
            }
            synchronized(this) {
                // A stop that came meanwhile wins.
                if (state != ConnectionState.Connecting) return@thread
                if (reached) report(ConnectionState.Connected)
                else end()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    private fun stopRunning() = synchronized(this) {
        if (state == ConnectionState.Connecting || state == ConnectionState.Connected) {
            report(ConnectionState.Stopping)
            end()
        }
    }

    private fun end() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        report(ConnectionState.Stopped)
    }

    private fun report(newState: ConnectionState) {
        state = newState
        callbacks.forEach { it.stateChanged(newState.ordinal, profileName, null) }
    }
}

class VpnService : BaseService("service-vpn")
class ProxyService : BaseService("service-proxy")
class TransproxyService : BaseService("service-transproxy")
