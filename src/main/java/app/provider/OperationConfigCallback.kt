/*
 * Wraps an optional response handler and passes each API response to it on InterfaceProvider's
 * main-thread scope.
 */
package app.provider

import app.net.request.ApiResponse
import kotlinx.coroutines.launch

class OperationConfigCallback(
    private val callbackAction: ((ApiResponse) -> Unit)?
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        InterfaceProvider.scope.launch {
            callbackAction?.invoke(response)
        }
    }
}
