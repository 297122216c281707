package app.vpn.client.viewmodel

import app.ads.state.isFinished
import com.brirozo.fast.viewmodel.LoadingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After the minimum splash time the launch ad counts as requested, and the state reached so far
 * is acted on: a prepared ad is shown, a finished state ends the loading screen.
 */
class LoadAdBlock(private val viewModel: LoadingViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(2000L)
        viewModel.adRequested = true
        if (viewModel.adState == "AdIsPrepared") {
            viewModel.checkAdShow()
        } else if (isFinished(viewModel.adState)) {
            viewModel.showLoadingState()
        }
    }
}
