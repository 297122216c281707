// Stand-in for the VPN core's first-run asset sync (the core itself needs a device).
package app.service.net

import base.proxy.core.preference.AppPrefs
import kotlinx.coroutines.CoroutineScope

/**
 * Marks the first-run setup done. The acl/ assets it would sync are copied by SparkApplication itself
 * once per install or update, so nothing is copied here.
 */
class AssetSyncTask : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppPrefs.publicStore.putBoolean("setupDone", true)
    }
}
