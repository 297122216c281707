/*
 * Holds the main-thread scope for waterfall coroutines. Its SupervisorJob keeps one failed
 * waterfall from cancelling the others.
 */
package app.ads.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AdCacheScope {
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
