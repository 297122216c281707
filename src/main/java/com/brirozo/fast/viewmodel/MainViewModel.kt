/*
 * Drives the connect and disconnect screen. It binds to the proxy service through serviceBinder
 * and mirrors the service's ConnectionState into LiveData for the UI. A connect attempt starts in
 * toggleConnection, which resets the flags, starts a one-second readiness job and a 15-second
 * timeout job, requests the connecting ad, and fetches and pings server configs. Two fields meet
 * in the middle: serverStatus, advanced by setServiceStatus as configs arrive, and serverAdState,
 * advanced by onAdStateChanged from adCallback. Whichever side settles last calls finishConnect or
 * connectAfterAd, gated by isReady, isCancelled and isForeground, and cancelJobs closes the
 * attempt.
 */
package com.brirozo.fast.viewmodel

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.RemoteException
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceDataStore

import com.brirozo.fast.R
import com.brirozo.fast.model.SparkApplication
import com.widget.BeatServer

import app.ads.callback.AdCallback
import app.ads.base.AdController
import app.ads.AdCache
import app.ads.state.AdLocations
import app.ads.state.bothFinished
import app.analytics.Analytics
import app.config.ApiUrls
import app.vpn.model.ProxyConfig
import app.vpn.model.ServerLocation
import app.vpn.model.ServerStatus
import app.vpn.model.TrafficStats
import app.vpn.model.CurVpnState
import app.provider.SsConfigsCallback
import app.main.speedup.PingModel
import app.main.speedup.ServerResponseHandler
import base.app.main.util.DisconnectCoroutine
import app.net.request.RequestInfo
import f.service.AppHelper
import base.proxy.core.binder.IVpnService
import base.proxy.core.binder.ServiceBinder
import base.proxy.core.binder.TrafficReport
import base.proxy.core.database.ProfileStore
import app.service.core.database.Profile as ServerProfile
import base.proxy.core.preference.AppPrefs
import base.proxy.core.preference.SettingsListener
import base.proxy.core.service.ConnectionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel : ViewModel(), ServiceBinder.Listener, LifecycleObserver,
    SettingsListener {

    /**
     * Holds the job that polls for the connecting ad while the state is AdIsLoading; cancelJobs
     * cancels it.
     */
    private var adStateJob: Job? = null

    /**
     * Set when the user disconnects from Connected. When the state later reaches Idle or Stopped,
     * it lets shouldShowAd(false) decide the disconnect ad. Each new connect clears it.
     */
    private var isRestarting = false

    /**
     * Holds the job that sets isReady one second after a connect starts and then finishes at once
     * if both sides are already settled.
     */
    private var checkJob: Job? = null
    /**
     * Holds the 15-second fallback that forces finishConnect or connectAfterAd. cancelJobs cancels
     * it, so a completed attempt does not fire it again.
     */
    private var timeoutJob: Job? = null

    /**
     * False for the first second of each attempt. The completion checks in setServiceStatus and in
     * onAdStateChanged do nothing until it is true.
     */
    private var isReady = false
    /**
     * Set by cancelJobs and at the end of the timeout job. Once true, later status or ad events no
     * longer lead to finishConnect until the next connect resets it.
     */
    private var isCancelled = false

    /**
     * True only while the state is Connecting or Stopping; setConnectionState clears it on every
     * real change.
     */
    var isTransitioning = false
    private var isForeground = false

    /**
     * Progress of the server-config side, changed only through setServiceStatus.
     */
    private var serverStatus = ServerStatus.Normal

    /**
     * Last state applied by setConnectionState. Because duplicate values return early there, this
     * and connectionStateLiveData always change together.
     */
    var connectionState = ConnectionState.Idle
        private set

    private val pingModel = PingModel()

    /**
     * Holds the binding to the proxy service. onPreferenceChanged resets its fields in place and
     * binds the same instance again.
     */
    var serviceBinder = ServiceBinder(Handler(), true)

    /**
     * Status text for the UI. It always comes from getStringRes, so a missing resource shows an
     * empty string.
     */
    val statusInfo = MutableLiveData(
        getStringRes(R.string.connect_init_info)
    )

    val connectionStateLiveData =
        MutableLiveData(connectionState)

    val isLoadingLiveData =
        MutableLiveData(false)

    /**
     * Selected server location. A default location sends no city filter in the config request.
     */
    val currentLocation =
        MutableLiveData(ServerLocation("Fast"))

    /**
     * Ad progress held as a plain string and compared literally. A new state name must be added to
     * each check in setServiceStatus, shouldShowAd, the readiness job and the timeout job.
     */
    var serverAdState = "AdIsInit"

    /**
     * Passed to AdCache.loadAd for the connecting ad. Each callback only forwards a fixed state
     * string to onAdStateChanged; the mapping is given by the strings, e.g. onAdReady yields
     * AdIsClosed and onLoadStart yields AdIsPrepared.
     */
    val adCallback = object : AdCallback {

        override fun onAdClicked(iBaseAd: AdController) {
            onAdStateChanged("AdIsClick")
        }

        override fun onAdReady(iBaseAd: AdController, disposable: Boolean) {
            onAdStateChanged("AdIsClosed")
        }

        override fun onAdShown(iBaseAd: AdController) {
            onAdStateChanged("AdIsShow")
        }

        // Closing the ad returns the state to AdIsLoading, which starts the polling job in
        // onAdStateChanged again.
        override fun onClosed() {
            onAdStateChanged("AdIsLoading")
        }

        // Any log message moves the state to AdIsLimited, which the connect logic treats as a
        // settled ad side.
        override fun onLog(msg: String) {
            onAdStateChanged("AdIsLimited")
        }

        override fun onAdFailed(nextAd: AdController?, msg: String) {
            onAdStateChanged("AdIsFailedShow")
        }

        override fun onError(msg: String) {
            onAdStateChanged("AdIsFailed")
        }

        override fun onLoadStart() {
            onAdStateChanged("AdIsPrepared")
        }
    }

    /**
     * Tells the UI to show an ad. It is set from shouldShowAd after connecting, after a
     * disconnect, and 100 ms after AdIsClosed.
     */
    val shouldShowAd =
        MutableLiveData(false)

    /**
     * Set true by connectAfterAd and never reset in this class.
     */
    val adShownLiveData =
        MutableLiveData(false)

    /**
     * Set true on every resume and never reset here.
     */
    val onResumed =
        MutableLiveData(false)

    /**
     * True only while the state is Connected, because setConnectionState clears it before the
     * branch that sets it.
     */
    val isConnected =
        MutableLiveData(false)

    /**
     * Sent as "place" with the internet_start event. It is public so it can be set before
     * toggleConnection is called.
     */
    var connectSource = "start"

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        isForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        isForeground = true
        onResumed.value = true
    }

    /**
     * The isBound check keeps a second bind from happening when the screen is created again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // A recreated screen gets this view model back, still bound.
        if (serviceBinder.isBound) return
        serviceBinder.bind(
            SparkApplication.appContext,
            this
        )
    }

    /**
     * Removes the service callback before unbinding from the application context, the same context
     * used for every bind in this class.
     */
    override fun onCleared() {
        serviceBinder.service?.unregisterCallback(serviceBinder.serviceCallback)
        if (serviceBinder.isBound) SparkApplication.appContext.unbindService(serviceBinder)
    }

    override fun onServiceConnected(service: IVpnService) {

        val state = try {
            // service.state is read as an ordinal into ConnectionState.values(). If the service
            // process has died during this remote call, the state falls back to Idle.
            ConnectionState.values()[service.state]
        } catch (e: DeadObjectException) {
            ConnectionState.Idle
        }

        // Uses setConnectionState rather than handleConnectionState. Rebinding to a service that
        // is already connected therefore updates the UI without deciding the connect ad or logging
        // connect timing.
        setConnectionState(state)
    }

    override fun onServiceDisconnected() {}

    override fun onStateChanged(
        state: ConnectionState,
        profileName: String?,
        msg: String?
    ) {
        // State changes pushed by the service go through handleConnectionState, so reaching
        // Connected also decides the connect ad and logs the events.
        handleConnectionState(state)
    }

    override fun onTrafficSample(timeStamp: Long) {}

    override fun onTraffic(
        timeStamp: Long,
        stats: TrafficReport
    ) {}

    /**
     * Any preference change causes a full teardown and rebind; neither store nor key is inspected.
     */
    override fun onPreferenceChanged(store: PreferenceDataStore, key: String) {

        val context = SparkApplication.appContext
        val connection = serviceBinder

        // Tear down the current binding before binding again with the new settings
        val boundService = connection.service
        // Unregisters only when a callback was registered. A RemoteException is ignored because
        // the binding is dropped right after.
        if (boundService != null && connection.isCallbackRegistered) {
            try {
                boundService.unregisterCallback(connection.serviceCallback)
            } catch (e: RemoteException) {
            }
        }
        connection.isCallbackRegistered = false

        // unbindService throws IllegalArgumentException when the connection is not registered.
        // That is swallowed so the flag reset below still runs.
        if (connection.isBound) {
            try {
                context.unbindService(connection)
            } catch (e: IllegalArgumentException) {
            }
        }
        connection.isBound = false

        // The death link is removed only when it was set up, as shown by listenForDeath.
        if (connection.listenForDeath) {
            connection.binder?.unlinkToDeath(connection, 0)
        }
        connection.binder = null

        connection.service?.stopListeningForTraffic(connection.serviceCallback)
        connection.service = null
        connection.listener = null

        // Binds the same ServiceBinder again, now that its fields are cleared, with this view
        // model as listener.
        serviceBinder.bind(SparkApplication.appContext, this)
    }

    override fun onBindingDied() {}

    /**
     * The only writer of connectionState. Repeated values return early, so LiveData updates,
     * analytics user properties and BeatServer start and stop happen only on real changes.
     */
    private fun setConnectionState(
        value: ConnectionState
    ) {

        if (connectionState == value)
            return

        connectionState = value
        CurVpnState.getInstance().state = value

        // ApiUrls.host and connectedCity hold the config picked during the last toggleConnection;
        // in any other state both properties read "none".
        if (value == ConnectionState.Connected) {

            val conIp = ApiUrls.host
            val conPlace = ApiUrls.connectedCity
            Analytics.firebaseAnalytics?.setUserProperty("conn_ip", conIp)
            Analytics.firebaseAnalytics?.setUserProperty("conn_place", conPlace)
        } else {

            Analytics.firebaseAnalytics?.setUserProperty("conn_ip", "none")
            Analytics.firebaseAnalytics?.setUserProperty("conn_place", "none")
        }

        connectionStateLiveData.value =
            connectionState

        // Transitional flags are cleared first so each branch sets only what applies. For example,
        // Connecting to Stopped leaves isLoadingLiveData false.
        isTransitioning = false

        isLoadingLiveData.value = false

        isConnected.value = false

        when (connectionState) {

            ConnectionState.Connecting -> {

                isTransitioning = true

                isLoadingLiveData.value = true

                statusInfo.value =
                    getStringRes(
                        R.string.connecting_info
                    )
            }

            ConnectionState.Connected -> {

                // This timestamp feeds the "vm" minutes value logged when the user disconnects.
                pingModel.lastPing =
                    System.currentTimeMillis()

                // The attempt is done, so the timeout and polling jobs stop and isCancelled keeps
                // late ad or status events from calling finishConnect again.
                cancelJobs()

                statusInfo.value =
                    getStringRes(
                        R.string.connected_info
                    )

                // BeatServer runs only while connected; the Idle and Stopped branch stops it.
                SparkApplication.appContext.startService(
                    Intent(
                        SparkApplication.appContext,
                        BeatServer::class.java
                    )
                )

                isConnected.value = true
            }

            ConnectionState.Stopping -> {

                isTransitioning = true

                isLoadingLiveData.value = true

                statusInfo.value =
                    getStringRes(
                        R.string.disconnecting_info
                    )
            }

            ConnectionState.Idle,
            ConnectionState.Stopped -> {

                statusInfo.value =
                    getStringRes(
                        R.string.connect_init_info
                    )

                SparkApplication.appContext.stopService(
                    Intent(
                        SparkApplication.appContext,
                        BeatServer::class.java
                    )
                )

                // Shows a disconnect ad only after a user disconnect. shouldShowAd(false) also
                // needs the foreground and the Stopped state, so reaching Idle yields false.
                shouldShowAd.value =
                    isRestarting &&
                            shouldShowAd(false)
            }

            else -> {}
        }
    }

    /**
     * Returns an empty string instead of throwing when the resource id is unknown.
     */
    fun getStringRes(id: Int):
            String {
        return try {
            SparkApplication.appContext.resources.getString(id)
        } catch (e: Resources.NotFoundException) {
            ""
        }
    }

    /**
     * Wraps setConnectionState and adds the connect-ad decision and analytics for Connected. Call
     * this instead of setConnectionState when those side effects are wanted.
     */
    private fun handleConnectionState(newState: ConnectionState) {

        setConnectionState(newState)

        if (connectionState == ConnectionState.Connected) {

            // Shows the connect ad only if the ad side ended without being shown through
            // connectAfterAd, as the state list in shouldShowAd(true) allows.
            shouldShowAd.value =
                shouldShowAd(true)

            Analytics.logEvent(
                "v_internetTrue",
                Bundle().apply {
                    // Seconds since the attempt started, rounded up. For example, 2,500 ms gives
                    // 2.5, and ceil makes it "3".
                    putString(
                        "vs",
                        Math.ceil(
                            (System.currentTimeMillis() -
                                    TrafficStats.sessionStart) / 1000.0
                        ).toInt().toString()
                    )
                }
            )

            Analytics.logEvent(
                "internet_true",
                pingModel.createNationBundle(
                    currentLocation.value
                )
            )
        }
    }

    /**
     * Ignores repeats and any move from one isOk status to another isOk status, so only changes
     * that alter isOk, or leave a non-ok status, go further.
     */
    private fun setServiceStatus(value: ServerStatus) {

        val old = serverStatus

        if (old == value ||
            (old.isOk && value.isOk)
        ) {

            return
        }

        serverStatus = value

        // Prepared is logged even when the ad checks below make the method return early.
        if (value == ServerStatus.Prepared) {

            Analytics.logEvent(
                "internet_trueT",
                pingModel.createNationBundle(
                    currentLocation.value
                )
            )
        }

        // Past this point the config side is usable. Nothing happens in the first second, or after
        // the attempt was ended.
        if (!serverStatus.isOk ||
            !isReady ||
            isCancelled
        ) {
            return
        }

        // The ad side has already ended without an ad to show, so the connection is finished now.
        if (serverAdState == "AdIsLimited" ||
            serverAdState == "AdIsClosed" ||
            serverAdState == "AdIsFailed" ||
            serverAdState == "AdIsFailedShow"
        ) {

            finishConnect()

            return
        }

        // Any other state, such as AdIsLoading or AdIsShow, leaves completion to the ad callbacks
        // or the timeout job.
        if (serverAdState != "AdIsPrepared") {

            return
        }

        // The ad is prepared but cannot be shown, for example in the background, so the connection
        // goes ahead without it.
        if (!isAdReadyForExecution()) {

            finishConnect()

            return
        }

        // Both sides are ready: the connection starts and the UI is told to show the ad.
        connectAfterAd()
    }

    /**
     * Applies a new ad state and reacts to it. The reactions depend on isReady, isCancelled and
     * serverStatus, so the same event can do nothing early in the attempt and finish the
     * connection later.
     */
    private fun onAdStateChanged(
        value: String
    ) {

        if (serverAdState == value) {
            return
        }

        // The change is dropped when bothFinished reports true for the current and the new state.
        if (bothFinished(serverAdState, value)) {
            return
        }

        serverAdState = value

        when (serverAdState) {

            "AdIsLoading" -> {

                // Polls once a second while the connecting ad location is flagged as loading and
                // no ad is cached yet. For example, if the flag is set and the cache fills after 3
                // s, the loop ends after the third delay and the state becomes AdIsPrepared. If
                // the flag is clear from the start, the loop is skipped and the cache is checked
                // only once.
                adStateJob =
                    viewModelScope.launch {

                        var retry = false

                        // Wait while the connecting ad is still loading and not cached yet
                        while (!retry &&
                            AdLocations.loadingFlags["AdLocationConnecting"] == true
                        ) {
                            delay(1000L)

                            retry =
                                AdCache.hasCachedAd(
                                    "AdLocationConnecting"
                                )
                        }

                        // The nested onAdStateChanged call runs the Prepared or Failed branch
                        // below, unless the attempt was cancelled in the meantime.
                        if (!isCancelled) {

                            onAdStateChanged(
                                if (AdCache.hasCachedAd(
                                        "AdLocationConnecting"
                                    )
                                ) {
                                    "AdIsPrepared"
                                } else {
                                    "AdIsFailed"
                                }
                            )
                        }
                    }
            }

            "AdIsLimited",
            "AdIsFailed",
            "AdIsFailedShow"
            -> {

                // A failed or limited ad finishes the connection only when the config side is
                // ready. Otherwise setServiceStatus finishes it later when it sees this state.
                if (!isReady ||
                    !serverStatus.isOk ||
                    isCancelled
                ) {
                    return
                }

                finishConnect()
            }

            "AdIsShow" ->
                cancelJobs()

            "AdIsClosed" ->
                viewModelScope.launch {

                    // Waits 100 ms, then shouldShowAd(true) reads the connection and ad states as
                    // they are at that time.
                    delay(100L)

                    shouldShowAd.value =
                        shouldShowAd(true)
                }

            "AdIsPrepared" -> {

                // Waits while the config side is unsettled; setServiceStatus then reaches
                // connectAfterAd on its own.
                if (!isReady ||
                    isCancelled ||
                    !serverStatus.isOk
                ) {
                    return
                }

                if (!isAdReadyForExecution()) {

                    // Assigns the state directly, without onAdStateChanged, so nothing finishes
                    // here. setServiceStatus, the readiness job or the timeout job later sees
                    // AdIsFailedShow and calls finishConnect.
                    serverAdState =
                        "AdIsFailedShow"

                    return
                }

                connectAfterAd()
            }
        }
    }

    /**
     * Ends the current attempt: it stops the timeout and polling jobs and marks the attempt
     * cancelled. checkJob is left running.
     */
    private fun cancelJobs() {

        timeoutJob?.cancel()

        adStateJob?.cancel()

        isCancelled = true
    }

    /**
     * With isConnect true, it needs Connected and an ad state that never reached display through
     * connectAfterAd. With false, it needs Stopped. Both cases need the screen in the foreground.
     */
    private fun shouldShowAd(
        isConnect: Boolean
    ): Boolean {

        return isForeground &&
                (if (isConnect) {

                    connectionState == ConnectionState.Connected &&
                            (serverAdState == "AdIsLimited" ||
                                    serverAdState == "AdIsClosed" ||
                                    serverAdState == "AdIsFailed" ||
                                    serverAdState == "AdIsFailedShow" ||
                                    serverAdState == "AdIsLoading")
                } else{

                    connectionState == ConnectionState.Stopped
                })
    }

    /**
     * The prepared ad is shown only in the foreground, after the one-second readiness delay, and
     * while the attempt is still live.
     */
    private fun isAdReadyForExecution(): Boolean {

        return isForeground &&
                !isCancelled &&
                isReady &&
                serverAdState == "AdIsPrepared"
    }

    /**
     * The proxy is started, or the attempt fails, first; the UI is then told to show the ad in
     * either case.
     */
    private fun connectAfterAd() {

        finishConnect()

        this.adShownLiveData.value = true
    }

    /**
     * Only a Prepared config starts the proxy. Any other status, such as SpeedTesting still
     * running when the timeout fires, ends the attempt as Stopped with a toast and a
     * v_internetFalse event.
     */
    private fun finishConnect() {

        if (serverStatus == ServerStatus.Prepared) {

            AppHelper.startProxyService()

            cancelJobs()

        } else {
            // Goes through handleConnectionState so the Stopped branch resets the status text and
            // stops BeatServer. isRestarting was cleared at connect start, so no disconnect ad is
            // flagged.
            handleConnectionState(
                ConnectionState.Stopped
            )

            statusInfo.value =
                getStringRes(
                    R.string.connect_init_info
                )

            cancelJobs()

            Toast.makeText(

                SparkApplication.appContext,
                "Connect Failed",
                Toast.LENGTH_SHORT

            ).show()

            Analytics.logEvent(
                "v_internetFalse",
                Bundle().apply {
                    putString(
                        "vs",
                        Math.ceil(
                            (System.currentTimeMillis() -
                                    TrafficStats.sessionStart) / 1000.0
                        ).toInt().toString()
                    )
                }
            )
        }
    }

    /**
     * From Connected it disconnects. From any other state it starts a new connect attempt, even
     * while Connecting.
     */
    fun toggleConnection() {

        when (connectionState) {

            ConnectionState.Connected -> {

                isRestarting = true

                Analytics.logEvent(
                    "uninternet",
                    Bundle().apply {

                        // (now - lastPing) / 1000 is whole-second Long division before dividing by
                        // 60.0. For example, 125,500 ms gives 125 s, then 2.08, then "3".
                        putString(
                            "vm",
                            Math.ceil(
                                (System.currentTimeMillis() -
                                        pingModel.lastPing) / 1000 / 60.0
                            ).toInt().toString()
                        )

                        putString(
                            "place",
                            "start"
                        )
                    }
                )

                viewModelScope.launch {
                    DisconnectCoroutine(
                        this@MainViewModel
                    ).execute()
                }
            }

            else -> {

                val cm =
                    SparkApplication.appContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                    ) as ConnectivityManager

                // No active network, or an unavailable one, stops the attempt before any state
                // changes.
                val activeNetworkInfo = cm.activeNetworkInfo

                if (activeNetworkInfo == null ||
                    !activeNetworkInfo.isAvailable
                ) {

                    Toast.makeText(
                        SparkApplication.appContext,
                        "No internet, please check",
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                Analytics.logEvent(

                    "internet_start",

                    pingModel.createNationBundle(
                        currentLocation.value
                    ).apply {
                        putString("place", connectSource)
                    }
                )

                // Marks the start of the attempt for the "vs" seconds logged on success or
                // failure.
                TrafficStats.sessionStart =
                    System.currentTimeMillis()

                // These resets run while isReady and isCancelled still hold the last attempt's
                // values. After an attempt that ran cancelJobs, isCancelled is true, so
                // setServiceStatus(Normal) cannot finish anything here.
                onAdStateChanged("AdIsInit")
                setServiceStatus(ServerStatus.Normal)
                isReady = false
                isCancelled = false
                isRestarting = false
                shouldShowAd.value = false

                checkJob = viewModelScope.launch {

                    delay(1000L)

                    isReady = true

                    // The first case finishes straight away for a settled ad. The second case
                    // needs a prepared ad that can be shown. Any other mix waits for later events.
                    when {
                        serverStatus.isOk && (
                                serverAdState == "AdIsLimited" ||
                                        serverAdState == "AdIsClosed" ||
                                        serverAdState == "AdIsFailed" ||
                                        serverAdState == "AdIsFailedShow"
                                ) ->
                            finishConnect()

                        serverStatus.isOk &&
                                isAdReadyForExecution() ->
                            connectAfterAd()
                    }
                }

                // Gives up waiting for the ad after 15 seconds
                timeoutJob = viewModelScope.launch {

                    // Decides after 15 s. A cached ad while still loading is shown only in the
                    // foreground. A prepared ad is shown if it is still showable. Every other case
                    // ends through finishConnect, which fails the attempt unless the config is
                    // Prepared.
                    delay(15000L)

                    if (serverAdState == "AdIsLoading" &&
                        AdCache.hasCachedAd(
                            "AdLocationConnecting"
                        )
                    ) {

                        if (isForeground) {
                            connectAfterAd()
                        } else {
                            finishConnect()
                        }
                    } else if (serverAdState == "AdIsPrepared") {

                        if (isAdReadyForExecution()) {
                            connectAfterAd()
                        } else {
                            finishConnect()
                        }
                    } else {
                        finishConnect()
                    }

                    // Set after the decision so any later ad or status event is ignored for this
                    // attempt.
                    isCancelled = true
                }

                // Switches the UI to Connecting before the ad load and config fetch begin.
                handleConnectionState(
                    ConnectionState.Connecting
                )

                AdCache.loadAd(
                    "AdLocationConnecting",
                    adCallback
                )

                viewModelScope.launch {

                    // Marks the config side busy before the request, so an early ad result cannot
                    // finish the connection.
                    setServiceStatus(
                        ServerStatus.InLoading
                    )

                    val serverLocation =
                        currentLocation.value

                    // A null list and an empty list both mark the config side Failed. The empty
                    // case is logged with place "b", and a non-empty list moves on to ping
                    // testing.
                    val configCallback: (ArrayList<ProxyConfig>?) -> Unit =

                        { serverConfigs: ArrayList<ProxyConfig>? ->

                            if (serverConfigs == null) {

                                setServiceStatus(
                                    ServerStatus.Failed
                                )

                            } else {

                                Analytics.logEvent(
                                    "internet_trueA",
                                    pingModel.createNationBundle(
                                        currentLocation.value
                                    )
                                )

                                if (serverConfigs.isEmpty()) {

                                    Analytics.logEvent(
                                        "internet_false",
                                        pingModel.createNationBundle(
                                            currentLocation.value
                                        ).apply {
                                            putString("place", "b")
                                        }
                                    )

                                    setServiceStatus(
                                        ServerStatus.Failed
                                    )

                                } else {

                                    setServiceStatus(
                                        ServerStatus.SpeedTesting
                                    )

                                    viewModelScope.launch {

                                        // Pings the received configs and reports the results
                                        // through the lambda below.
                                        pingModel.pingConfigs(
                                            serverConfigs,
                                            2
                                        ) { resultConfigs ->

                                            val filteredConfigs =
                                                ArrayList<ProxyConfig>()

                                            resultConfigs.forEach {

                                                // Entries whose timeout is exactly 2000 are dropped;
                                                // if none remain, the status is Failed with place
                                                // "c".
                                                if (it.timeout != 2000) {
                                                    filteredConfigs.add(it)
                                                }
                                            }

                                            val status =

                                                if (filteredConfigs.isEmpty()) {

                                                    Analytics.logEvent(
                                                        "internet_false",
                                                        pingModel.createNationBundle(
                                                            currentLocation.value
                                                        ).apply {
                                                            putString("place", "c")
                                                        }
                                                    )

                                                    ServerStatus.Failed

                                                } else {

                                                    // The first entry of the filtered list becomes the
                                                    // connection profile.
                                                    val selectedConfig =
                                                        filteredConfigs[0]

                                                    val profile =
                                                        ServerProfile().apply {

                                                            host = selectedConfig.ip
                                                            method = selectedConfig.method
                                                            password = selectedConfig.pw
                                                            remotePort = selectedConfig.port
                                                            name = selectedConfig.city
                                                        }

                                                    // These values are later sent as the conn_ip and
                                                    // conn_place user properties when the state reaches
                                                    // Connected.
                                                    ApiUrls.host = selectedConfig.ip
                                                    ApiUrls.connectedCity = selectedConfig.city

                                                    // The profile is stored first, then read back by id.
                                                    // If the lookup returns null, a new empty profile is
                                                    // created and selected instead.
                                                    ProfileStore.createProfile(profile)

                                                    // Switch to the new profile, creating an empty one if it is missing
                                                    val activeProfile =
                                                        ProfileStore.getProfile(profile.id)
                                                            ?: ServerProfile().also {
                                                                ProfileStore.createProfile(it)
                                                            }

                                                    // Stores the chosen profile id under "profileId" in
                                                    // the public preference store.
                                                    AppPrefs.publicStore.putLong(
                                                        "profileId",
                                                        activeProfile.id
                                                    )

                                                    ServerStatus.Prepared
                                                }

                                            // Feeding Prepared or Failed into setServiceStatus
                                            // lets it finish the attempt according to the ad state
                                            // at that moment.
                                            setServiceStatus(status)
                                        }
                                    }
                                }
                            }
                        }

                    // A city filter is added only for a non-default location; otherwise no extra
                    // query text is sent.
                    val queryParams =
                        if (serverLocation == null ||
                            serverLocation.isDefault()
                        ) ""
                        else
                            "&nm_pgdql=${serverLocation.cityCode}"

                    val responseHandler =
                        ServerResponseHandler(
                            pingModel,
                            configCallback,
                            serverLocation
                        )

                    // Sends the config request; SsConfigsCallback passes the response to
                    // responseHandler, which was built with configCallback.
                    RequestInfo(
                        ApiUrls.Endpoints.accountUrl,
                        queryParams,
                        callback = SsConfigsCallback(responseHandler)
                    ).send()
                }
            }
        }
    }
}
