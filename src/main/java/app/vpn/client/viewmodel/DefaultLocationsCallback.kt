package app.vpn.client.viewmodel

import app.net.request.ApiResponse

/**
 * The loading screen's callback for getLocations: LocationsCallback has already filled
 * LocationCache when this runs, so there is nothing left to do.
 */
object DefaultLocationsCallback : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {}
}
