/*
 * Marks the speed-up as finished on the result screen by logging the success event, clearing the
 * speedingUp flag and swapping the in-progress group for the completed group. It then starts two
 * main-thread timers: one hides the whole speed-up layout, and the other may show a cached
 * interstitial ad.
 */
package app.pages.result.speedup

import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import app.ads.AdCache
import app.ads.admob.interstitial.AdMobInterstitial
import app.analytics.Analytics
import com.brirozo.fast.R
import com.brirozo.fast.pages.result.ResultActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun ResultActivity.showSpeedUpedDialog() {
    delay(100)
    Analytics.logEvent("speedup_success_r", null)
    speedingUp = false
    findViewById<Group>(R.id.speedCompleteGroup).visibility = View.VISIBLE
    findViewById<Group>(R.id.speedingGroup).visibility = View.GONE
    // Both child coroutines start together, so the ad check at one second runs before the layout
    // hides at two seconds.
    GlobalScope.launch(Dispatchers.Main) {
        launch {
            delay(2000)
            findViewById<View>(R.id.speedupingLayout).visibility = View.GONE
        }

        launch {
            delay(1000)
            // Only show the interstitial while the activity is in the foreground
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                (AdCache.popCachedAd("AdLocationSpeedUp") as? AdMobInterstitial)?.run {
                    place = "speedup"
                    show(this@showSpeedUpedDialog, -1, emptyAdCallback)
                }
            }
        }
    }
}
