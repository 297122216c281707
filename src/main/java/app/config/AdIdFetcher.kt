/*
 * Reads the advertising ID and limit-tracking flag and passes them to the callback; any failure,
 * including a null ID, gives an empty ID and false.
 */
package app.config

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.brirozo.fast.model.SparkApplication

class AdIdFetcher(val callback: (String, Boolean) -> Unit) : Runnable {

    override fun run() {
        try {
            val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(SparkApplication.appContext)
            val id: String = adInfo.id!!
            callback.invoke(id, adInfo.isLimitAdTrackingEnabled)
        } catch (e: Exception) {
            callback.invoke("", false)
        }
    }

}
