package app.vpn.model

import base.proxy.core.service.ConnectionState

/**
 * The one holder of the current connection state; MainViewModel sets it on every change.
 */
class CurVpnState private constructor() {
    var state = ConnectionState.Idle

    val isConnected: Boolean
        get() = state == ConnectionState.Connected

    companion object {
        private val instance = CurVpnState()

        @JvmStatic
        fun getInstance() = instance
    }
}
