/*
 * Leaves the loading screen once, because the adsReady flag makes later invocations do nothing. On
 * a main launch it first opens MainActivity and logs v_launch_c with the elapsed seconds, rounded
 * up.
 */
package app.loading

import android.content.Intent
import android.os.Bundle
import app.analytics.Analytics
import com.brirozo.fast.pages.loading.LoadingActivity
import com.brirozo.fast.pages.main.MainActivity

class LoadingFinisher(private val observer: LoadingReadyObserver) : () -> Unit {

    override fun invoke() {
        val activity = observer.activity
        if (!activity.adsReady) {
            activity.adsReady = true
            if (!activity.isNotMainLaunch()) {
                activity.startActivity(Intent(activity, MainActivity::class.java))

                val bundle = Bundle()
                // Rounded up, so 2300 ms since startTime reports "3".
                val second = Math.ceil((System.currentTimeMillis() - activity.startTime) / 1000.0).toInt()
                bundle.putString("vs", "$second")
                Analytics.logEvent("v_launch_c", bundle)
            }
            activity.finish()
        }
    }
}
