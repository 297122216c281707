/*
 * Shows the result after a connection attempt: it styles the screen by the VPN state, puts a
 * cached native ad into adFrame and offers a simulated speed-up. The ad is inserted at most once
 * and only while the activity is resumed; the attempt is made on every onResume and again when an
 * ad load starts. A speed-up runs an 8-second animator alongside a main-thread coroutine, and
 * finishSpeedUp ends it by forcing the text to 100 and opening the completion dialog. The activity
 * registers with AdSettings as an app-state listener, and a move to the background during a
 * speed-up aborts it. That abort leaves speedUpFailed set, and a later onResume reports it with a
 * toast unless skipResume absorbs one resume.
 */
package com.brirozo.fast.pages.result

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.brirozo.fast.R
import com.airbnb.lottie.LottieAnimationView
import com.appstate.AppStateListener
import com.appstate.AdSettings
import app.ads.AdCache
import app.ads.callback.AdCallback
import app.ads.callback.NoOpAdCallback
import app.ads.base.AdController
import app.ads.admob.interstitial.AdMobInterstitial
import app.ads.nativead.bindNativeAd
import app.ads.base2.BaseNativeAd
import app.analytics.Analytics
import app.vpn.model.CurVpnState
import app.pages.result.speedup.ResultScreenBase
import app.pages.result.speedup.SpeedUpBlock
import app.pages.result.speedup.SpeedUpEndListener
import app.pages.result.speedup.SpeedingTextUpdater
import app.pages.result.speedup.showSpeedUpedDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ResultActivity : AppCompatActivity(), AppStateListener {
    /**
     * Once true, the ad is never inserted again, which stops a second view being added to adFrame.
     */
    private var adShown = false
    private var resumed = false
    private var internetChecked = false
    var speedingUp = false
    var speedAnimator: ValueAnimator? = null
    var speedUpJob: Job? = null
    private var speedUpFailed = false
    /**
     * Loading start triggers a show attempt, so an ad that is already cached can appear right away
     * if the screen is resumed.
     */
    private val adCallback = object : NoOpAdCallback() {
        override fun onLoadStart() {
            showResultAd()
        }
    }
    val emptyAdCallback = object : AdCallback {
        override fun onLoadStart() {}
        override fun onAdReady(ad: AdController, cached: Boolean) {}
        override fun onAdFailed(ad: AdController?, error: String) {}
        override fun onLog(message: String) {}

        override fun onAdShown(ad: AdController) {

        }
        override fun onClosed() {
        }

        override fun onError(message: String) {
        }

        override fun onAdClicked(ad: AdController) {
        }

    }

    /**
     * Example: resumed with a cached BaseNativeAd holding an AdMob NativeAd hides the placeholder
     * and inflates the ad. When not resumed, the placeholder is shown and the frame hidden. When
     * resumed with nothing usable in the cache, no view changes.
     */
    private fun showResultAd() {
        if (adShown) {
            return
        }
        if (!adShown && resumed) {
            val ad = AdCache.popCachedAd("AdLocationResult")
            if (ad is BaseNativeAd) {
                if (ad.getAd() != null) {
                    Analytics.logAdGet(ad.adData.adRequestIp, ad.adData.adRequestNation)
                    ad.place = "RPage"
                    val params = Bundle()
                    params.putString("place", "RPage")
                    Analytics.logEvent("adShow_Nat1G", params)
                    // The flag is set before inflation, so any re-entrant call returns
                    // immediately.
                    adShown = true
                    findViewById<ImageView>(R.id.resultHolderImg).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.adFrame).visibility = View.VISIBLE
                    ad.reportShown()
                    val adFrame = findViewById<FrameLayout>(R.id.adFrame)
                    val nativeAd = ad.getAd()!!
                    var adView: NativeAdView? = null
                    // Binding happens only when the wrapped ad is an AdMob NativeAd.
                    if (nativeAd is NativeAd) {
                        val view = LayoutInflater.from(this)
                            .inflate(R.layout.result_native_admob_layout, null) as NativeAdView
                        adView = view
                        view.bindNativeAd(
                            nativeAd,
                            view.findViewById<ImageView>(R.id.homeNativeIcon),
                            view.findViewById<MediaView>(R.id.homeNativeMediaView),
                            view.findViewById<TextView>(R.id.headView),
                            view.findViewById<TextView>(R.id.bodyView),
                            view.findViewById<Button>(R.id.actionBtn)
                        )
                    }
                    adFrame.addView(
                        adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // One event is logged before the view is inserted and this one after it.
                    val params1 = Bundle()
                    params1.putString("place", "RPage")
                    Analytics.logEvent("adShow_Nat2G", params1)
                }
            }
        } else {
            findViewById<ImageView>(R.id.resultHolderImg).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.adFrame).visibility = View.GONE
        }
    }

    /**
     * This only acts during a speed-up. It hides the overlay, stops the animator and coroutine,
     * and leaves speedUpFailed for onResume to report.
     */
    override fun appBackground() {
        if (speedingUp) {
            speedUpFailed = true
            speedingUp = false
            findViewById<View>(R.id.speedupingLayout).visibility = View.GONE
            speedAnimator?.cancel()
            speedUpJob?.cancel()
        }
    }

    override fun onBackPressed() {
        // Back is ignored while a speed-up is running.
        if (speedingUp) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        findViewById<View>(R.id.speedUpBg).setOnClickListener { startSpeedUp() }

        AdCache.loadAd("AdLocationResult", adCallback)

        // The registration here is matched by the removal in onDestroy.
        AdSettings.appStateListeners.add(this)

        // The state is read once at creation. Only the connected branch shows speedGroup and logs
        // the speed-up impression.
        if (CurVpnState.getInstance().isConnected) {
            findViewById<ImageView>(R.id.resultBgImg).setImageResource(R.mipmap.succeed_background)
            findViewById<ImageView>(R.id.disconnectIcon).setImageResource(R.mipmap.result_succeed_icon)
            findViewById<TextView>(R.id.stateText).text =
                resources.getText(R.string.result_connect)

            findViewById<Group>(R.id.speedGroup).visibility =
                View.VISIBLE
            Analytics.logEvent("speedup_show_r", null)
            Analytics.logEvent("RPage_internet", null)
        } else {
            findViewById<ImageView>(R.id.resultBgImg).setImageResource(R.mipmap.disconnected_background)
            findViewById<ImageView>(R.id.disconnectIcon).setImageResource(R.mipmap.result_disconnected_icon)
            findViewById<TextView>(R.id.stateText).text = resources.getText(R.string.result_disconnect)

            Analytics.logEvent("RPage_nointernet", null)
        }
    }

    /**
     * Runs 0 -> 100 over 8 s, or jumps to 100 once a speed-up ad is cached (SpeedUpBlock).
     */
    private fun startSpeedUp() {
        // This guard keeps a second tap from starting an overlapping animator and coroutine.
        if (speedingUp) return
        Analytics.logEvent("speedup_click_r", null)
        // The speed-up ad is requested on every new start.
        AdCache.loadAd("AdLocationSpeedUp", null)
        speedingUp = true
        findViewById<View>(R.id.speedupingLayout).visibility = View.VISIBLE
        findViewById<Group>(R.id.speedingGroup).visibility = View.VISIBLE
        findViewById<Group>(R.id.speedCompleteGroup).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.speedingLottie).playAnimation()
        // The animator is kept so appBackground and finishSpeedUp can cancel it.
        speedAnimator = ValueAnimator.ofInt(0, 100).also { animator ->
            animator.addUpdateListener(SpeedingTextUpdater(this))
            animator.duration = 8000
            animator.addListener(SpeedUpEndListener(this))
            animator.start()
        }
        // GlobalScope is not tied to the activity, so the job is kept for appBackground to cancel.
        speedUpJob = GlobalScope.launch(Dispatchers.Main) { SpeedUpBlock(this@ResultActivity)(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        AdSettings.appStateListeners.remove(this)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        showResultAd()

        // internetChecked is set only when the state is disconnected. A connected screen rechecks
        // on every resume, while a disconnected one tries the interstitial once.
        if (!internetChecked) {
            if (!CurVpnState.getInstance().isConnected) {
                internetChecked = true
                val interstitial = AdCache.popCachedAd("AdLocationConnecting")
                if (interstitial is AdMobInterstitial) {
                    interstitial.place = "uninternet"
                    interstitial.show(this, -1, ResultScreenBase())
                }
            }
        }
        // skipResume consumes exactly one resume and leaves speedUpFailed untouched. Example:
        // after a failed speed-up with skipResume set, the first resume only clears the flag and
        // the second shows the toast.
        if (skipResume) {
            skipResume = false
        } else if (speedUpFailed) {
            speedUpFailed = false
            Toast.makeText(this, "Fail to speed up", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * This flag lives in the companion, so every ResultActivity instance shares it.
         */
        var skipResume = false

        @JvmStatic
        fun finishSpeedUp(activity: ResultActivity) {
            activity.findViewById<TextView>(R.id.speedingProText).text = "100"
            activity.speedAnimator?.cancel()
            GlobalScope.launch(Dispatchers.Main) { activity.showSpeedUpedDialog() }
        }
    }
}
