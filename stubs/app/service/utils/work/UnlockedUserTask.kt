// Stand-in for the VPN core's work for an unlocked user (the core itself needs a device).
package app.service.utils.work

/**
 * The stand-in keeps all its files in device-protected storage (AppHelper.applicationInstance), so nothing waits for
 * the user's unlock: there is no work to start.
 */
object UnlockedUserTask {
    fun start() {}
}
