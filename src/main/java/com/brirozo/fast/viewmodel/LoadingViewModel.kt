/*
 * Tracks an ad's progress as a single string state and turns it into two LiveData flags for a
 * loading screen. Each AdCallback method calls setAdState, which drops repeated states and any
 * change that bothFinished rejects, then sets loadingLiveData once a finished state arrives after
 * adRequested, or asks checkAdShow whether to raise showAdLiveData. Showing also depends on
 * resumed, which changes only when a lifecycle that this view model observes sends pause and
 * resume events.
 */
package com.brirozo.fast.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import app.ads.callback.AdCallback
import app.ads.base.AdController
import app.ads.state.bothFinished
import app.ads.state.isFinished
import kotlinx.coroutines.Job

class LoadingViewModel : ViewModel(), LifecycleObserver {
    private val tag = "LoadingViewModel"
    val loadingLiveData = MutableLiveData<Boolean>(false)

    /**
     * Callers set this; while it is false, finished states and "AdIsPrepared" change only adState.
     */
    var adRequested = false
    private var adClosed = false

    var pendingJob: Job? = null
    var showJob: Job? = null

    private var resumed = false

    /**
     * Each callback only records a state string; onLoadStart yields "AdIsPrepared", the only state
     * that leads on to checkAdShow.
     */
    val adListener = object : AdCallback {
        override fun onLoadStart() {
            setAdState("AdIsPrepared")
        }
        override fun onAdReady(ad: AdController, isPrepared: Boolean) {
            setAdState("AdIsClosed")
        }
        override fun onAdFailed(ad: AdController?, msg: String) {
            setAdState("AdIsFailedShow")
        }
        override fun onError(msg: String) {
            //广告加载错误
            setAdState("AdIsFailed")
        }
        override fun onAdShown(ad: AdController) {
            //广告显示成功
            setAdState("AdIsShow")
        }
        override fun onAdClicked(ad: AdController) {
            //点击广告
            setAdState("AdIsClick")
        }
        override fun onClosed() {
            setAdState("AdIsLoading")
        }
        override fun onLog(msg: String) {
            //广告受限
            setAdState("AdIsLimited")
        }
    }

    //广告状态
    var adState = "AdIsInit"
        private set

    //广告显示
    val showAdLiveData = MutableLiveData(false)

    fun showLoadingState() {
        loadingLiveData.value = true
    }

    /**
     * Example: from "AdIsInit", onError sets "AdIsFailed"; if isFinished counts it as finished and
     * adRequested is true, loadingLiveData becomes true.
     */
    fun setAdState(s: String) {
        //相同状态或都已结束时忽略
        if (adState == s) {
            return
        }
        if (bothFinished(adState, s)) {
            return
        }
        adState = s
        if (isFinished(adState)) {
            if (adRequested) {
                showLoadingState()
            }
        }
        when (adState) {
            "AdIsPrepared" -> {
                if (adRequested) {
                    checkAdShow()
                }
            }
            "AdIsShow" -> {
                // A null showJob is skipped by the safe call.
                showJob?.cancel()
            }
        }
    }

    fun checkAdShow() {
        if (!adClosed && adRequested && resumed) {
            showAdLiveData.value = true
        } else {
            // Switching to "AdIsFailedShow" runs the finished check again on the new state, so a
            // loading screen can still be shown.
            setAdState("AdIsFailedShow")
        }
    }

    /**
     * resumed gates checkAdShow, so showAdLiveData is never raised while paused.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        resumed = false
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        resumed = true
    }
}
