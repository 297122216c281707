// Stand-in for the VPN core's check of its support files (the core itself needs a device).
package app.service.net

import f.service.AppHelper

object SupportCheck {
    /** Whether the support files are already in device-protected storage. */
    fun check() = !AppHelper.applicationInstance.noBackupFilesDir.list().isNullOrEmpty()
}
