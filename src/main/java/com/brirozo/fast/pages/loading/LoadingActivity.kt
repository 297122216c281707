/*
 * Shows a loading screen whose progress bar climbs slowly while ads, remote config and server
 * locations are requested in the background. onCreate wires the view model into the lifecycle,
 * attaches two LiveData observers and starts two coroutines in viewModelScope whose jobs are kept
 * on the view model. One observer is registered forever, so onDestroy must remove it.
 * animateProgress can be called again at any time: it cancels the running animation and continues
 * from the bar's current value.
 */
package com.brirozo.fast.pages.loading

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.net.request.RequestInfo
import app.ads.AdCache
import app.analytics.Analytics
import app.config.ApiUrls
import app.loading.AdLocationObserver
import app.loading.LoadingReadyObserver
import app.provider.InterfaceProvider
import app.provider.OperationConfigCallback
import app.vpn.client.viewmodel.CheckAdBlock
import app.vpn.client.viewmodel.DefaultConfigCallback
import app.vpn.client.viewmodel.DefaultLocationsCallback
import app.vpn.client.viewmodel.LoadAdBlock
import com.brirozo.fast.R
import com.brirozo.fast.viewmodel.LoadingViewModel
import kotlinx.coroutines.launch

class LoadingActivity : AppCompatActivity() {
    private var progressAnimator: ValueAnimator? = null
    lateinit var viewModel: LoadingViewModel
    private var readyObserver: Observer<Boolean>? = null
    var startTime: Long = 0
    var adsReady: Boolean = false

    /**
     * 动画设置进度条进度
     */
    fun animateProgress(targetProgress: Int, duration: Long, action: () -> Unit) {
        // Cancelling fires the old listener's onAnimationCancel before its onAnimationEnd, so the
        // flag stops the earlier action from running.
        progressAnimator?.cancel()  // 取消之前的动画
        val progressBar = findViewById<ProgressBar>(R.id.loadingProgressBar)
        val startProgress = progressBar.progress
        // If the bar is already at or past the target, the action runs at once with no animation,
        // so callers still get their callback.
        if (startProgress >= targetProgress) {
            action()
            return
        }
        // Example: from 200 to 1000 over 15000 ms, linear, the bar gains about 53 units per
        // second, and each frame writes the current value.
        progressAnimator = ValueAnimator.ofInt(startProgress, targetProgress).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                // Each call creates a new listener, so this flag belongs to one animator only.
                private var isCanceled = false

                override fun onAnimationCancel(animation: Animator) {
                    // 标记动画被取消
                    isCanceled = true
                }

                override fun onAnimationEnd(animation: Animator) {
                    // 如果动画被取消，则不执行结束动作
                    if (isCanceled) {
                        return
                    }
                    // 动画结束时
                    action()
                }

                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationStart(animation: Animator) {

                }

            })
            addUpdateListener { animation ->
                val animatedValue = animation.animatedValue as Int

                findViewById<ProgressBar>(R.id.loadingProgressBar).progress = animatedValue
            }
            start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        startTime = System.currentTimeMillis()
        viewModel = ViewModelProvider(this).get(LoadingViewModel::class.java)
        // The action is empty, so nothing follows this run; a later animateProgress call takes
        // over from wherever the bar has reached.
        animateProgress(1000, 15000) {

        }
        lifecycle.addObserver(viewModel)
        val observer = LoadingReadyObserver(this)
        readyObserver = observer
        // observeForever is not tied to the lifecycle. The observer is kept in
        // readyObserver so onDestroy can remove it.
        viewModel.loadingLiveData.observeForever(observer)
        // Unlike loadingLiveData, this observer is bound to the activity's lifecycle and needs no
        // manual removal.
        viewModel.showAdLiveData.observe(this, AdLocationObserver(this))

        val isNotMainLaunch = isNotMainLaunch()
        // Both blocks run in viewModelScope, so they end when the view model is cleared.
        viewModel.pendingJob = viewModel.viewModelScope.launch { LoadAdBlock(viewModel)(this) }
        viewModel.showJob = viewModel.viewModelScope.launch { CheckAdBlock(viewModel)(this) }

        // Config and locations are fetched only when the launch intent's action is ACTION_MAIN.
        if (!isNotMainLaunch) {
            RequestInfo(
                ApiUrls.Endpoints.configUrl,
                "",
                callback = OperationConfigCallback(DefaultConfigCallback)
            ).send()

            InterfaceProvider.getLocations(DefaultLocationsCallback)
        }
        // Only the loading slot reports to the view model's listener; the other slots are
        // preloaded without a callback.
        AdCache.loadAd("AdLocationLoading", viewModel.adListener)
        AdCache.loadAd("AdLocationConnecting", null)
        AdCache.loadAd("AdLocationResult", null)
        AdCache.loadAd("AdLocationGift", null)
        AdCache.loadAd("AdLocationHome", null)

        // Example: a start with ACTION_MAIN logs "launch_c", and any other action, including none,
        // logs "launch_h".
        Analytics.logEvent(if (isNotMainLaunch()) "launch_h" else "launch_c", null)
    }

    override fun onDestroy() {
        super.onDestroy()
        progressAnimator?.cancel()
        // readyObserver is always set in onCreate, so it is non-null here.
        viewModel.loadingLiveData.removeObserver(readyObserver!!)
    }


    /**
     * The empty body ignores back presses, so the back key cannot leave the loading screen.
     */
    override fun onBackPressed() {

    }

    fun isNotMainLaunch(): Boolean {
        // A null action also counts as not main, because null differs from ACTION_MAIN.
        return intent.action != Intent.ACTION_MAIN
    }
}
