package app.vpn.client.viewmodel

import com.brirozo.fast.viewmodel.LoadingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Gives up waiting for the launch ad. The view model cancels this job once the ad shows.
 */
class CheckAdBlock(private val viewModel: LoadingViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(15000L)
        viewModel.showLoadingState()
    }
}
