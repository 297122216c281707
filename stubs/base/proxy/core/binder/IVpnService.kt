// Stand-in for the VPN core's service interface (the core itself needs a device). A local binder: no AIDL.
package base.proxy.core.binder

/** What a bound VPN service offers to the app. */
interface IVpnService {
    /** Ordinal of the current ConnectionState. */
    val state: Int
    fun registerCallback(cb: IVpnServiceCallback)
    fun unregisterCallback(cb: IVpnServiceCallback)
    fun stopListeningForTraffic(cb: IVpnServiceCallback)
}

/** What the service tells a registered client. */
interface IVpnServiceCallback {
    /** [state] is the ordinal of a ConnectionState. */
    fun stateChanged(state: Int, profileName: String?, msg: String?)
}

/** Bytes sent and received. */
class TrafficReport(val txTotal: Long = 0L, val rxTotal: Long = 0L)
