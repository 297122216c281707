/*
 * Drives the home screen of a VPN client. A tap on the animated background asks for VPN consent if
 * needed and then toggles the connection through MainViewModel, while connection-state LiveData
 * recolours the background and steers its Lottie animation. A result from the location picker
 * updates the flag and label and, when already connected, launches ConnectAfterAdCoroutine. A
 * speed-up overlay runs an 8-second progress animator alongside a coroutine and is aborted if the
 * app goes to background. Native home ads are preloaded through AdCache and shown in a frame, only
 * while resumed and at most once per cooldown. Mutable fields such as speedingUp, bgSlowed and
 * currentNativeAd carry state between these paths, and onDestroy must undo the registrations made
 * in onCreate.
 */
package com.brirozo.fast.pages.main

import android.animation.ValueAnimator
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.brirozo.fast.R
import com.brirozo.fast.model.SparkApplication
import com.brirozo.fast.pages.gift.GiftActivity
import com.brirozo.fast.pages.locations.LocationActivity
import com.appstate.AdSettings
import com.appstate.AppStateListener
import com.brirozo.fast.viewmodel.AdCompleteCallback
import com.brirozo.fast.viewmodel.ConnectAfterAdCoroutine
import com.brirozo.fast.viewmodel.MainViewModel
import app.ads.AdCache
import app.ads.base.AdController
import app.ads.base2.BaseNativeAd
import app.ads.callback.AdCallback
import app.ads.nativead.bindNativeAd
import app.analytics.Analytics
import app.main.speedup.SpeedUpCompleteCoroutine
import app.main.speedup.SpeedingAnimatorListener
import app.main.speedup.SpeedingCoroutine
import app.main.speedup.SpeedingProListener
import app.main.speedup.VpnStateObserver
import app.vpn.model.ServerLocation as Location
import base.proxy.core.service.ConnectionState
import unnamed.MainStateObserver
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), View.OnClickListener, AppStateListener {

    lateinit var viewModel: MainViewModel
    /**
     * Set true when the speed-up overlay starts and cleared by appBackground; while true, the
     * gift, connect, location and speed-up taps are ignored.
     */
    var speedingUp = false
    /**
     * Raised only by appBackground when it aborts a speed-up, and consumed by the next onResume,
     * which shows the failure toast once and clears it, unless that resume is skipped.
     */
    var speedUpFailed = false
    var speedAnimator: ValueAnimator? = null
    var speedJob: Job? = null
    /**
     * Makes the halfway slow-down in onCreate's animator listener fire once per connect attempt;
     * it is reset to false before each toggleConnection.
     */
    var bgSlowed = false

    // Native ad float state
    var currentNativeAd: BaseNativeAd? = null
    /**
     * Zero means no home ad has been shown yet, which bypasses the cooldown check in showHomeAd.
     */
    var lastAdShownTime: Long = 0

    // Callback that ignores all ad events
    val emptyAdCallback: AdCallback = AdCallbackStub()

    companion object {
        // Example: an ad shown at time 1000 blocks a call at 5000 because 1000 + 10000 > 5000, and
        // a call at 11001 goes through.
        private const val AD_COOLDOWN_MS = 10_000L
        // When true, the next onResume skips the HPage event and the failure toast, then resets
        // the flag, so it suppresses exactly one resume.
        @JvmField
        var skipResumeTracking: Boolean = false

        // Forces the progress label to 100 in case the animator stopped short, cancels the
        // animator, and starts SpeedUpCompleteCoroutine in viewModelScope rather than in the
        // activity's own scope.
        @JvmStatic
        fun finishSpeedUp(mainActivity: MainActivity) {
            // Ensure progress shows 100% when complete
            var proText = mainActivity.findViewById<TextView>(R.id.speedingProText)
            proText.text = "100"
            mainActivity.speedAnimator?.cancel()
            mainActivity.viewModel.viewModelScope.launch { SpeedUpCompleteCoroutine(mainActivity).execute() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registering here is what lets appBackground be called; onDestroy removes the entry so
        // the list does not keep this activity.
        AdSettings.appStateListeners.add(this)
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        lifecycle.addObserver(viewModel)

        // These observers are bound to this activity's lifecycle, unlike the connection-state
        // observer below.
        viewModel.isLoadingLiveData.observe(this, MainStateObserver(0, this))
        viewModel.onResumed.observe(this, MainStateObserver(1, this))
        viewModel.shouldShowAd.observe(this, MainStateObserver(3, this))
        viewModel.adShownLiveData.observe(this, MainStateObserver(2, this))
        viewModel.statusInfo.observe(this, VpnStateObserver(this))
        // observeForever is not tied to the lifecycle, so this observer also runs while the
        // activity is stopped and must be removed in onDestroy; it is registered after
        // setContentView because it may fire at once and calls findViewById.
        viewModel.connectionStateLiveData.observeForever(bgStateObserver)
        viewModel.isConnected.observe(this, MainStateObserver(4, this))

        findViewById<ImageView>(R.id.giftImg).setOnClickListener(this)
        findViewById<LottieAnimationView>(R.id.bgImgView).setOnClickListener(this)
        findViewById<View>(R.id.locationView).setOnClickListener(this)
        findViewById<View>(R.id.speedUpBg).setOnClickListener(this)

        // Pre-load home page native ad
        AdCache.loadAd("AdLocationHome", adCallback)

        // Location initial display
        val countryTxt = viewModel.currentLocation.value!!.country
        val newFlagImg = findViewById<ImageView>(R.id.flagImg)
        // Flag lookup: an empty country shows the unknown icon, the literal "Fastest Servers"
        // shows its own icon, and any other name is lowercased with spaces removed, so "United
        // States" looks for mipmap "unitedstates"; getIdentifier returns 0 when no such resource
        // exists, which also falls back to the unknown icon.
        if (countryTxt.isEmpty()) {
            newFlagImg.setImageResource(R.mipmap.unkonw)
        } else if ("Fastest Servers" == countryTxt) {
            newFlagImg.setImageResource(R.mipmap.fastest)
        } else {
            var resId = SparkApplication.appContext.getResources().getIdentifier(
                countryTxt.toLowerCase().replace(" ", ""), "mipmap",
                SparkApplication.appContext.getPackageName())
            if (resId != 0) {
                newFlagImg.setImageResource(resId)
            } else {
                newFlagImg.setImageResource(R.mipmap.unkonw)
            }
        }
        findViewById<TextView>(R.id.country2Text).text = viewModel.currentLocation.value!!.country

        // Listen for animation progress to auto-slow at 50%
        val bgAnim = findViewById<LottieAnimationView>(R.id.bgImgView)
        // Once playback passes half of the animation, the speed drops to 2/13 (about 0.15), so the
        // second half runs about 6.5 times slower than the first until a state change or a new tap
        // resets the animation.
        bgAnim.addAnimatorUpdateListener { valueAnimator ->
            if (valueAnimator.animatedFraction >= 0.5f && !bgSlowed) {
                bgSlowed = true
                findViewById<LottieAnimationView>(R.id.bgImgView).pauseAnimation()
                findViewById<LottieAnimationView>(R.id.bgImgView).speed = 2.0f / 13f
                findViewById<LottieAnimationView>(R.id.bgImgView).resumeAnimation()
            }
        }
    }

    /**
     * The first when picks blue for Connected and Stopping and red otherwise; the second drives
     * the animation: Connecting restarts it from frame 0 at normal speed, Connected jumps to the
     * last frame, Stopping leaves it as is, and any other state, null included, resets it to frame
     * 0.
     */
    var bgStateObserver = Observer<ConnectionState?> { state ->
        val bgImg = findViewById<ImageView>(R.id.redBgImg)
        when (state) {
            ConnectionState.Connected, ConnectionState.Stopping -> {
                bgImg.setImageResource(R.mipmap.background_blue)
            }
            else -> {
                bgImg.setImageResource(R.mipmap.background_red)
            }
        }
        when (state) {
            ConnectionState.Connecting -> {
                val bgView = findViewById<LottieAnimationView>(R.id.bgImgView)
                bgView.speed = 1f
                findViewById<LottieAnimationView>(R.id.bgImgView).progress = 0f
                findViewById<LottieAnimationView>(R.id.bgImgView).playAnimation()
                findViewById<ImageView>(R.id.vpnStateImg).setImageResource(R.mipmap.home_button_loading)
            }
            ConnectionState.Connected -> {
                findViewById<LottieAnimationView>(R.id.bgImgView).cancelAnimation()
                findViewById<LottieAnimationView>(R.id.bgImgView).progress = 1f
                findViewById<ImageView>(R.id.vpnStateImg).setImageResource(R.mipmap.home_button_conneted)
            }
            ConnectionState.Stopping -> {
                findViewById<ImageView>(R.id.vpnStateImg).setImageResource(R.mipmap.home_button_disconnecting)
            }
            else -> {
                findViewById<LottieAnimationView>(R.id.bgImgView).cancelAnimation()
                findViewById<LottieAnimationView>(R.id.bgImgView).progress = 0f
                findViewById<ImageView>(R.id.vpnStateImg).setImageResource(R.mipmap.disconnect)
            }
        }
    }

    /**
     * Only onLog, onLoadStart and onError call showHomeAd; that method's own resumed-state and
     * cooldown checks decide whether anything is actually shown.
     */
    val adCallback = object : AdCallback {
        override fun onLog(msg: String) { showHomeAd() }
        override fun onLoadStart() { showHomeAd() }
        override fun onAdReady(iBaseAd: AdController, isReady: Boolean) {}
        override fun onAdFailed(iBaseAd: AdController?, msg: String) {}
        override fun onAdShown(iBaseAd: AdController) {}
        override fun onClosed() {}
        override fun onAdClicked(iBaseAd: AdController) {}
        override fun onError(msg: String) { showHomeAd() }
    }

    override fun onResume() {
        super.onResume()
        // Warms the cache for other placements; only the home placement gets a callback, because
        // it is the only one displayed on this screen.
        AdCache.loadAd("AdLocationConnecting", null)
        AdCache.loadAd("AdLocationResult", null)
        AdCache.loadAd("AdLocationGift", null)
        AdCache.loadAd("AdLocationHome", adCallback)
        if (!skipResumeTracking) {
            Analytics.logEvent("HPage", null)
            if (speedUpFailed) {
                speedUpFailed = false
                Toast.makeText(this, "Fail to speed up", Toast.LENGTH_SHORT).show()
            }
        } else {
            skipResumeTracking = false
        }
    }

    /**
     * Aborting here makes onResume report the speed-up as failed; cancelling speedJob stops the
     * coroutine so it cannot finish the speed-up later.
     */
    override fun appBackground() {
        if (speedingUp) {
            speedUpFailed = true
            speedingUp = false
            findViewById<View>(R.id.speedupingLayout).visibility = View.GONE
            speedAnimator?.cancel()
            speedJob?.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AdSettings.appStateListeners.remove(this)
        viewModel.connectionStateLiveData.removeObserver(bgStateObserver)
        currentNativeAd = null
    }

    /**
     * Sends the user to the launcher instead of finishing, so this activity and its ViewModel stay
     * alive behind the home screen.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.giftImg -> {
                if (speedingUp) return
                // isTransitioning blocks the gift, connect and location taps while the connection
                // is changing; the speed-up tap checks only speedingUp.
                if (viewModel.isTransitioning) return
                val intent = Intent(this, GiftActivity::class.java)
                intent.putExtra("from", "HPage")
                startActivity(intent)
            }
            R.id.bgImgView -> {
                if (speedingUp) return
                if (viewModel.isTransitioning) return
                var go = true
                // prepare returns null when consent is already granted; otherwise the consent
                // screen is shown and the connect continues in onActivityResult under code 513
                // with the same steps.
                val prepare = VpnService.prepare(this)
                if (prepare != null) {
                    Analytics.logEvent("vPermission_appear", null)
                    // 513: VPN permission request
                    startActivityForResult(prepare, 513)
                    go = false
                }
                if (go) {
                    viewModel.connectSource = "start"
                    bgSlowed = false
                    // Restores normal speed after any earlier halfway slow-down.
                    findViewById<LottieAnimationView>(R.id.bgImgView).speed = 1f
                    viewModel.toggleConnection()
                }
            }
            R.id.locationView -> {
                if (speedingUp) return
                if (viewModel.isTransitioning) return
                Analytics.logEvent("place_list", null)
                LocationActivity.selectedLocation = viewModel.currentLocation.value
                // 512: location picker request
                startActivityForResult(Intent(this, LocationActivity::class.java), 512)
            }
            R.id.speedUpBg -> {
                if (speedingUp) return
                Analytics.logEvent("speedup_click_h", null)
                AdCache.loadAd("AdLocationSpeedUp", null)
                speedingUp = true
                findViewById<View>(R.id.speedupingLayout).visibility = View.VISIBLE
                findViewById<Group>(R.id.speedingGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.speedCompleteGroup).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.speedingLottie).playAnimation()

                // Counts 0 to 100 over 8000 ms, about one step every 80 ms, and runs alongside
                // SpeedingCoroutine; both the animator and the job are stored so appBackground and
                // finishSpeedUp can cancel them.
                speedAnimator = ValueAnimator.ofInt(0, 100).also { animator ->
                    animator.addUpdateListener(SpeedingProListener(this))
                    animator.duration = 8000
                    animator.addListener(SpeedingAnimatorListener(this))
                    animator.start()
                }
                speedJob = viewModel.viewModelScope.launch { SpeedingCoroutine(this@MainActivity).run { execute() } }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            512 -> {
                if (resultCode == RESULT_OK) {
                    val location = data?.getSerializableExtra("ChoiceLocation") as Location
                    var bundle = Bundle()
                    // The default location is logged as "spark"; any other location logs its city
                    // code in lowercase.
                    bundle.putString("nation", if (location.isDefault()) "spark" else location.cityCode.toLowerCase())
                    Analytics.logEvent("place_select", bundle)
                    val old = viewModel.currentLocation.value
                    // Nothing is applied when there is no previous location or the chosen one
                    // matches it, so re-picking the same server neither redraws the flag nor
                    // reconnects.
                    if (old != null && !old.isSame(location)) {
                        viewModel.currentLocation.value = location
                        val newFlagImg = findViewById<ImageView>(R.id.flagImg)
                        val countryTxt = location.country
                        if (countryTxt.isEmpty()) {
                            newFlagImg.setImageResource(R.mipmap.unkonw)
                        } else if ("Fastest Servers" == countryTxt) {
                            newFlagImg.setImageResource(R.mipmap.fastest)
                        } else {
                            var resId = SparkApplication.appContext.getResources().getIdentifier(
                                countryTxt.toLowerCase().replace(" ", ""), "mipmap",
                                SparkApplication.appContext.getPackageName())
                            if (resId != 0) {
                                newFlagImg.setImageResource(resId)
                            } else {
                                newFlagImg.setImageResource(R.mipmap.unkonw)
                            }
                        }
                        findViewById<TextView>(R.id.country2Text).text = location.country

                        // The new location is only applied to a live connection; when disconnected
                        // it takes effect on the next connect.
                        if (viewModel.connectionState === ConnectionState.Connected) {
                            viewModel.connectSource = "nation"
                            val locAfterAdCallback = AdCompleteCallback(viewModel)
                            viewModel.viewModelScope.launch { ConnectAfterAdCoroutine(viewModel, locAfterAdCallback).execute() }
                        }
                    }
                }
            }
            513 -> {
                if (resultCode == RESULT_OK) {
                    Analytics.logEvent("vPermission_true", null)
                    // Same reset as a direct tap, so a connect started after granting permission
                    // also slows down once at the halfway point.
                    bgSlowed = false
                    findViewById<LottieAnimationView>(R.id.bgImgView).speed = 1f
                    viewModel.toggleConnection()
                } else {
                    Analytics.logEvent("vPermission_false", null)
                    Toast.makeText(this, "Permission denied to create a VPN service.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // --- Native ad float display ---

    fun showHomeAd() {
        // Shows nothing unless the activity is resumed and the cooldown has passed; the old ad is
        // removed and destroyed before a new one is fetched, so a failed fetch leaves the frame
        // empty and hidden.
        if (lifecycle.currentState != Lifecycle.State.RESUMED) return
        if (lastAdShownTime != 0L && lastAdShownTime + AD_COOLDOWN_MS > System.currentTimeMillis()) return
        findViewById<FrameLayout>(R.id.adFrame).removeAllViews()
        currentNativeAd?.destroy()
        val adObj = AdCache.popCachedAd("AdLocationHome")
        // Anything that is not a BaseNativeAd, null included, hides the frame.
        if (adObj !is BaseNativeAd) {
            hideAdFrame(); return
        }
        adObj.place = "HPage"
        // A BaseNativeAd whose underlying object is not a NativeAd is treated like a missing ad.
        val nativeAd = adObj.getAd() as? NativeAd ?: run { hideAdFrame(); return }
        Analytics.logAdGet(adObj.adData.adRequestIp, adObj.adData.adRequestNation)
        var bundle = Bundle()
        bundle.putString("place", "HPage")

        // Nat1G is logged once an ad has been obtained and Nat2G once it has been attached, so the
        // two counts differ by attempts that fail in between.
        Analytics.logEvent("adShow_Nat1G", bundle)
        // Inflated without a parent, so the layout params are given explicitly in addView below.
        val adView = LayoutInflater.from(this).inflate(R.layout.home_native_admob_layout, null) as NativeAdView
        adView.bindNativeAd(nativeAd,
            adView.findViewById<ImageView>(R.id.homeNativeIcon),
            adView.findViewById<MediaView>(R.id.homeNativeMediaView),
            adView.findViewById<TextView>(R.id.headView),
            adView.findViewById<TextView>(R.id.bodyView),
            adView.findViewById<Button>(R.id.actionBtn))
        findViewById<FrameLayout>(R.id.adFrame).removeAllViews()
        currentNativeAd?.destroy()
        findViewById<FrameLayout>(R.id.adFrame).visibility = View.VISIBLE
        adObj.reportShown()
        findViewById<FrameLayout>(R.id.adFrame).addView(adView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Keeping the ad lets the next showHomeAd or hideAdFrame destroy it, and the timestamp
        // starts the cooldown.
        currentNativeAd = adObj
        lastAdShownTime = System.currentTimeMillis()
        var bundle2 = Bundle()
        bundle2.putString("place", "HPage")

        Analytics.logEvent("adShow_Nat2G", bundle2)
    }

    /**
     * INVISIBLE keeps the frame's layout space, so the screen does not reflow when an ad comes or
     * goes; clearing the reference prevents a later call from destroying the same ad again.
     */
    fun hideAdFrame() {
        findViewById<FrameLayout>(R.id.adFrame).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.adFrame).removeAllViews()
        currentNativeAd?.destroy()
        currentNativeAd = null
    }

}
