/*
 * Finishes a speed-up run on the main activity. After a short pause it clears the activity's
 * speedingUp flag and swaps the progress group for the completion group. It then uses the view
 * model's scope to hide the speed-up layout after two seconds and, after one second, to show a
 * cached interstitial if one is available.
 */
package app.main.speedup

import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import app.ads.AdCache
import app.ads.admob.interstitial.AdMobInterstitial
import app.analytics.Analytics
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SpeedUpCompleteCoroutine(private val activity: MainActivity) {
    
    suspend fun execute() {
        delay(100)
        Analytics.logEvent("speedup_success", null)
        activity.speedingUp = false
        
        val completeGroup = activity.findViewById<Group>(R.id.speedCompleteGroup)
        completeGroup.visibility = View.VISIBLE
        
        val speedingGroup = activity.findViewById<Group>(R.id.speedingGroup)
        speedingGroup.visibility = View.GONE
        
        // These jobs run in the view model's scope, not the caller's, so both delayed steps run
        // concurrently and outlive the calling coroutine.
        activity.viewModel.viewModelScope.launch {
            launch {
                delay(2000)
                val layout = activity.findViewById<View>(R.id.speedupingLayout)
                layout.visibility = View.GONE
            }
            
            launch {
                delay(1000)
                
                // Only show the ad while the activity is in the foreground
                if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    val adLocation = "AdLocationSpeedUp"
                    // Only an AdMob interstitial is shown, and any other result from the cache,
                    // including null, is ignored.
                    val ad = AdCache.popCachedAd(adLocation)
                    if (ad is AdMobInterstitial) {
                        ad.place = "speedup"
                        ad.show(activity, -1, activity.emptyAdCallback)
                    }
                }
            }
        }
    }
}
