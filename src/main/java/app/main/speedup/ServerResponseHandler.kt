/*
 * Turns a server-list API response into proxy configurations and passes them to the supplied
 * callback, logging an analytics event first. A successful response gives a list, which is empty
 * when the body is blank or is not a JSON array of objects. A failed response gives null, after an
 * extra event that carries location details.
 */
package app.main.speedup

import android.os.Bundle
import app.analytics.Analytics
import app.config.ApiUrls
import app.net.request.ApiResponse
import app.vpn.model.ProxyConfig
import app.vpn.model.ServerLocation
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONException

class ServerResponseHandler(
    private val pingModel: PingModel,
    private val action: (ArrayList<ProxyConfig>?) -> Unit,
    private val selectedLocation: ServerLocation?
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        val proxyConfigs = ArrayList<ProxyConfig>()
        // The event name depends only on the status being exactly 200, and this check is separate
        // from the isSuccess() check below.
        val event = if (response.code == HttpURLConnection.HTTP_OK) "askSer_true" else "askSer_false"
        val params = Bundle().apply {
            putString("adminName", ApiUrls.Endpoints.accountUrl)
        }
        Analytics.logEvent(event, params)
        
        if (response.isSuccess()) {
            if (response.result.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(response.result)
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // Missing keys fall back to an empty string or port 0 instead of throwing,
                        // so an incomplete entry still becomes a ProxyConfig.
                        val ip = jsonObject.optString("tsz_iwj", "")
                        val port = jsonObject.optInt("jvq_ffcti", 0)
                        val method = jsonObject.optString("qr_pgco", "")
                        val password = jsonObject.optString("an_uyw", "")
                        val city = jsonObject.optString("ky_jxh", "")
                        val cityCode = jsonObject.optString("ot_ksag", "")
                    
                        val proxy = ProxyConfig(ip, port, method, password, city, cityCode)
                        proxyConfigs.add(proxy)
                    }
                } catch (e: JSONException) {
                    // An answer that is not the expected JSON gives no servers.
                    proxyConfigs.clear()
                }
            }
            // Every successful response reaches this call, so the callback gets an empty list, not
            // null, for a blank or unparseable body.
            action(proxyConfigs)
        } else {
            val bundle = pingModel.createNationBundle(selectedLocation).apply {
                putString("place", "a")
            }
            Analytics.logEvent("internet_false", bundle)
            // Null, unlike an empty list, tells the callback that the request itself failed.
            action(null)
        }
    }
}
