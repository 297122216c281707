// Stand-in for the VPN core's first-run asset sync (the core itself needs a device).
package app.service.net

import base.proxy.core.preference.AppPrefs
import f.service.AppHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Copies the bundled acl/ assets into device-protected storage, then marks the setup done. */
class AssetSyncTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            val assets = AppHelper.app.assets
            val dir = AppHelper.applicationInstance.noBackupFilesDir
            for (name in assets.list("acl").orEmpty()) assets.open("acl/$name").use { input ->
                File(dir, name).outputStream().use { input.copyTo(it) }
            }
        }
        AppPrefs.publicStore.putBoolean("setupDone", true)
    }
}
