package app.provider

import app.config.CountryConfig
import app.net.request.ApiResponse
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the country of the parseip/ answer ({"country": "US"}) and stores it as the IP country.
 */
object IpCallback : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        InterfaceProvider.scope.launch {
            if (response.isSuccess() && response.result.isNotEmpty()) {
                try {
                    CountryConfig.saveIpCountry(JSONObject(response.result).optString("country", ""))
                } catch (e: JSONException) {
                    // An answer that is not the expected JSON counts as failed: start-up asks again.
                }
            }
        }
    }
}
