/*
 * Turns a locations response into ServerLocation objects for LocationCache, then passes the
 * response to the optional handler on the main-thread scope. The cache is replaced only when the
 * response succeeds with a non-empty body that parses as JSON. In every case the handler still
 * receives the response.
 */
package app.provider

import app.net.request.ApiResponse
import app.vpn.model.ServerLocation
import app.locations.LocationCache
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class LocationsCallback(
    private val callbackAction: ((ApiResponse) -> Unit)?
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        InterfaceProvider.scope.launch {
            if (response.isSuccess() && response.result.isNotEmpty()) {
                try {
                    val jsonObject = JSONObject(response.result)
                    val locations = arrayListOf<ServerLocation>()
                    // If the array is missing, the list stays empty and the cache is set to an
                    // empty list.
                    jsonObject.optJSONArray("jyq_nkrq")?.let {
                        for (i in 0 until it.length()) {
                            val obj = it.getJSONObject(i)
                            val country = obj.optString("sst_ajjk", "")
                            // The same field fills both of the first two constructor arguments.
                            locations.add(
                                ServerLocation(
                                    obj.optString("sst_ajjk", ""),
                                    country,
                                    false,
                                    obj.optString("ot_ksag", "")
                                )
                            )
                        }
                    }
                    // This assignment comes after the whole loop, so a JSONException thrown
                    // partway through leaves the previous cache in place.
                    LocationCache.locations = locations
                } catch (e: JSONException) {
                    // An answer that is not the expected JSON counts as failed.
                }
            }
            callbackAction?.invoke(response)
        }
    }
}
