/*
 * Handles the reply to the ad config request. It logs an analytics event that depends on whether
 * the code is HTTP 200. On success it takes the first object of the "ofd_racr" array, stores it as
 * "AdConfig" in the "spark_info" preferences, and passes it to AdCache.applyConfig. A body that
 * fails to parse, or a missing or empty array, changes nothing.
 */
package app.ads

import android.content.Context
import android.os.Bundle
import app.analytics.Analytics
import app.config.ApiUrls
import app.net.request.ApiResponse
import com.brirozo.fast.model.SparkApplication
import java.net.HttpURLConnection
import org.json.JSONObject

object AdConfigSaver : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        Analytics.logEvent(
            if (response.code == HttpURLConnection.HTTP_OK) {
                "askSer_true"
            } else {
                "askSer_false"
            }, Bundle().apply {
                putString("adminName", ApiUrls.Endpoints.advUrl)
            }
        )
        if (response.isSuccess()) {
            try {
                val adObj = JSONObject(response.result)
                val ofdRArr = adObj.optJSONArray("ofd_racr")
                if (ofdRArr != null && ofdRArr.length() > 0) {
                    // Only index 0 is used. If applyConfig throws on a bad entry, the catch
                    // swallows it after the config is already committed, and the live configs stay
                    // as they were.
                    val config = ofdRArr.getJSONObject(0)
                    // 持久化
                    SparkApplication.appContext
                        .getSharedPreferences("spark_info", Context.MODE_PRIVATE)
                        .edit()
                        .putString("AdConfig", config.toString())
                        .commit()

                    // 解析配置
                    AdCache.applyConfig(config)
                }
            } catch (e: Exception) { //ignore
            }
        }
    }
}
