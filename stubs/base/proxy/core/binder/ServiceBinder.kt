// Stand-in for the VPN core's service connection (the core itself needs a device).
package base.proxy.core.binder

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import base.proxy.core.service.ConnectionState
import com.github.shadowsocks.bg.BaseService
import f.service.AppHelper

/**
 * Binds the service of the current mode and forwards its state changes to a [Listener], posted on [handler].
 */
class ServiceBinder(private val handler: Handler, val listenForDeath: Boolean) : ServiceConnection,
    IBinder.DeathRecipient {
    interface Listener {
        fun onServiceConnected(service: IVpnService)
        fun onServiceDisconnected()
        fun onStateChanged(state: ConnectionState, profileName: String?, msg: String?)
        fun onTrafficSample(timeStamp: Long)
        fun onTraffic(timeStamp: Long, stats: TrafficReport)
        fun onBindingDied()
    }

    var service: IVpnService? = null
    var isCallbackRegistered = false
    var isBound = false
    var binder: IBinder? = null
    var listener: Listener? = null

    /** Called by the service on its own thread; the listener hears it on the handler's thread. */
    val serviceCallback = object : IVpnServiceCallback {
        override fun stateChanged(state: Int, profileName: String?, msg: String?) {
            handler.post { listener?.onStateChanged(ConnectionState.values()[state], profileName, msg) }
        }
    }

    fun bind(context: Context, listener: Listener) {
        this.listener = listener
        val intent = Intent(context, AppHelper.serviceClass).setAction(BaseService.ACTION_BIND)
        isBound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    /** A binder that is not the service's (Robolectric hands null for a service it has not been given) is ignored. */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = binder as? IVpnService ?: return
        this.binder = binder
        if (listenForDeath) binder.linkToDeath(this, 0)
        this.service = service
        service.registerCallback(serviceCallback)
        isCallbackRegistered = true
        listener?.onServiceConnected(service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        reset()
        listener?.onServiceDisconnected()
    }

    /** Comes on a binder thread. */
    override fun binderDied() {
        handler.post {
            reset()
            listener?.onBindingDied()
        }
    }

    private fun reset() {
        service = null
        isCallbackRegistered = false
        binder = null
    }
}
