package app.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.appstate.AdSettings
import com.brirozo.fast.pages.loading.LoadingActivity

/**
 * Counts started activities. When the last one stops the app is in the background and the
 * AdSettings listeners hear it; when one starts again while no ad shows, LoadingActivity opens
 * without ACTION_MAIN (hot start), shows the launch ad and finishes back to that activity.
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var inBackground = false

    override fun onActivityStarted(activity: Activity) {
        started++
        if (inBackground) {
            inBackground = false
            if (!AdSettings.isAdShowing && activity !is LoadingActivity) {
                activity.startActivity(Intent(activity, LoadingActivity::class.java))
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started == 0 && !activity.isChangingConfigurations) {
            inBackground = true
            AdSettings.appStateListeners.toList().forEach { it.appBackground() }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
