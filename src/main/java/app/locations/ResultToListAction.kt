/*
 * Ignores the response contents and passes a new list holding LocationCache's entries to the
 * wrapped action. Adding to or removing from that list, such as GetLocationsAction's default
 * insert, leaves the cache unchanged. The elements themselves are shared.
 */
package app.locations

import app.net.request.ApiResponse
import app.vpn.model.ServerLocation

class ResultToListAction(private val action: (ArrayList<ServerLocation>) -> Unit) : (ApiResponse) -> Unit {

    override fun invoke(received: ApiResponse) {
        val locations = ArrayList<ServerLocation>()
        locations.addAll(LocationCache.locations)
        action.invoke(locations)
    }
}
