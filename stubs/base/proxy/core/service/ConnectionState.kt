// Stand-in for the VPN core's connection state (the core itself needs a device).
package base.proxy.core.service

/**
 * The service reports a state as its ordinal (IVpnService.state, IVpnServiceCallback.stateChanged), so this order is
 * part of the protocol.
 */
enum class ConnectionState { Idle, Connecting, Connected, Stopping, Stopped }
