/*
 * Holds the coroutine scope that every response callback launches on, and starts the locations
 * request that LocationsCallback handles.
 */
package app.provider

import app.config.ApiUrls
import app.net.request.ApiResponse
import app.net.request.RequestInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object InterfaceProvider {

    // Request callbacks are dispatched on the main thread
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun getLocations(callback: ((ApiResponse) -> Unit)?) {
        val locationsCallback = LocationsCallback(callback)
        RequestInfo(ApiUrls.Endpoints.serviceUrl, "", callback = locationsCallback).send()
    }

}
