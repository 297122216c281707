/*
 * Passes one controller's load result back to the suspended waterfall step. A loaded ad is always
 * added to its location's cache, even after the timeout, and the list is then sorted by level.
 * Only an answer that arrives before the timeout cancels the timer and resumes the step.
 */
package app.ads.cache

import app.ads.AdCache
import app.ads.base.AdController
import app.ads.callback.NoOpAdCallback
import app.ads.state.AdRequest2
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AdLoadCallback(
    private val continuation: Continuation<AdController?>,
    private val job: Job,
    private val ad: AdController,
    private val scope: CoroutineScope,
    private val adData: AdRequest2,
) : NoOpAdCallback() {

    override fun onLoadStart() {
        // The timeout job is no longer active once it has resumed with null itself, or was
        // cancelled by an earlier answer.
        val ended = !job.isActive

        AdCache.removeInvalidAds(adData.adLocation)
        val ads = AdCache.adsByLocation[adData.adLocation]
        // removeInvalidAds always stores a list for the location, so the ad is not dropped here.
        ads?.apply {
            add(ad)
            // 保序插入
            if (size > 1) {
                sortWith(AdPriorityComparator())
            }
        }


        if (!ended) {
            job.cancel()
            continuation.resume(ad)
        }
    }

    override fun onError(msg: String) {
        val ended = !job.isActive
        if (!ended) {
            job.cancel()
            continuation.resume(null)
        }
    }
}
