package com.brirozo.fast.viewmodel

import androidx.lifecycle.viewModelScope
import app.ads.base.AdController
import app.ads.callback.NoOpAdCallback
import base.app.main.util.DisconnectCoroutine
import base.proxy.core.service.ConnectionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ends the connecting ad of a location change (closed or not shown) with the reconnect: the
 * service is stopped and, once Stopped, a new connection to the current location starts.
 */
class AdCompleteCallback(private val viewModel: MainViewModel) : NoOpAdCallback() {

    override fun onAdReady(iBaseAd: AdController, wfCache: Boolean) {
        reconnect()
    }

    override fun onAdFailed(ad: AdController?, msg: String) {
        reconnect()
    }

    private fun reconnect() {
        viewModel.viewModelScope.launch {
            DisconnectCoroutine(viewModel).execute()
            while (viewModel.connectionState != ConnectionState.Stopped) {
                delay(100L)
            }
            viewModel.toggleConnection()
        }
    }
}
