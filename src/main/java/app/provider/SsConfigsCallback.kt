/*
 * Passes each API response to a non-null handler on InterfaceProvider's main-thread scope.
 */
package app.provider

import app.net.request.ApiResponse
import kotlinx.coroutines.launch

class SsConfigsCallback(
    private val callbackAction: ((ApiResponse) -> Unit)
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        InterfaceProvider.scope.launch {
            callbackAction.invoke(response)
        }
    }
}
