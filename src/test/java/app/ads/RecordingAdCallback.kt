package app.ads

import app.ads.base.AdController
import app.ads.callback.NoOpAdCallback

/** Counts the events the ad cache and the ads report. */
class RecordingAdCallback : NoOpAdCallback() {
    var loaded = 0
    var errors = 0
    var logs = 0
    var shown = 0

    override fun onLoadStart() {
        loaded++
    }

    override fun onError(msg: String) {
        errors++
    }

    override fun onLog(msg: String) {
        logs++
    }

    override fun onAdShown(iBaseAd: AdController) {
        shown++
    }
}
