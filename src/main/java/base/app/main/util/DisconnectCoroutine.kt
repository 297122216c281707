package base.app.main.util

import base.proxy.core.service.ConnectionState
import com.brirozo.fast.model.SparkApplication
import com.brirozo.fast.viewmodel.MainViewModel
import com.github.shadowsocks.bg.BaseService

/**
 * Shows Stopping at once, then stops the VPN service, which reports Stopped through the binder.
 */
class DisconnectCoroutine(private val viewModel: MainViewModel) {
    suspend fun execute() {
        viewModel.onStateChanged(ConnectionState.Stopping, null, null)
        BaseService.stop(SparkApplication.appContext)
    }
}
