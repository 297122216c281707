/*
 * Shows the cached loading fullscreen ad when the observed flag becomes true, tagging it
 * "launch_h" when isNotMainLaunch is true and "launch_c" otherwise. A missing ad is reported to
 * the view model's listener as a failure instead. The cast requires the cached entry to be a
 * FullscreenAd.
 */
package app.loading

import androidx.lifecycle.Observer
import app.ads.AdCache
import app.ads.fullscreen.FullscreenAd
import com.brirozo.fast.pages.loading.LoadingActivity

class AdLocationObserver(private val activity: LoadingActivity) : Observer<Boolean> {

    override fun onChanged(t: Boolean) {
        if (t) {
            val ad = AdCache.popCachedAd("AdLocationLoading")
            if (ad == null) {
                activity.viewModel.adListener.onAdFailed(ad, "AdLocationLoading Ad is null")
                return
            } else {
                (ad as FullscreenAd).place = if (activity.isNotMainLaunch()) "launch_h" else "launch_c"
                ad.show(activity, 0, activity.viewModel.adListener)
            }
        }
    }
}
