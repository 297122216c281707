/*
 * Matches the (String, Boolean) callback type of AdIdFetcher. It stores the ID and flag in
 * ApiUrls, builds a JSON report of app and device details with the send time, and posts it to
 * ApiUrls.Endpoints.baseUrl.
 */
package app.config

import android.os.Build
import android.provider.Settings
import app.net.request.RequestInfo
import app.provider.OperationConfigCallback
import com.brirozo.fast.model.SparkApplication
import org.json.JSONObject
import java.util.Locale

/**
 * Reports analytics statistics to the backend.
 */
object StatsReporter : (String, Boolean) -> Unit {

    override fun invoke(id: String, isLimitAdTracking: Boolean) {
        ApiUrls.adId = id
        // The flag is stored as 1 or 0, and the same number goes into the report's lat field.
        ApiUrls.limitAdTracking = if (isLimitAdTracking) 1 else 0

        val endpoint = ApiUrls.Endpoints.baseUrl

        // The em section is a fixed object whose name field is "se".
        val body = JSONObject("{'name': 'se'}")

        val now = System.currentTimeMillis()

        val amObject = JSONObject()
        amObject.put("pk", SparkApplication.appPackageName)

        val context = SparkApplication.appContext
        val appVersion: String = context.packageManager.getPackageInfo(context.packageName, 0).versionName

        amObject.put("pv", appVersion)

        val dmObject = JSONObject()
        dmObject.put("os", "android")
        dmObject.put("lat", ApiUrls.limitAdTracking)
        dmObject.put("model", Build.MODEL)
        // The Locale object is written through its toString, for example "en_US".
        dmObject.put("locale", Locale.getDefault())
        dmObject.put("build", "Build/${Build.ID}")
        dmObject.put("osv", Build.VERSION.RELEASE)

        val androidId: String = Settings.System.getString(SparkApplication.appContext.contentResolver, "android_id")
        dmObject.put("did", androidId)

        // adjid is always sent as an empty string.
        dmObject.put("adjid", "")
        dmObject.put("rid", ApiUrls.adId)

        val jsonHelpObject = JSONObject()
        jsonHelpObject.put("am", amObject)
        jsonHelpObject.put("dm", dmObject)
        jsonHelpObject.put("em", body)
        jsonHelpObject.put("clits", now)
        val jsonBody = jsonHelpObject.toString()

        // The callback is empty, so the response to the post is not acted on.
        RequestInfo(endpoint, "", jsonBody, "post", callback = OperationConfigCallback {

        }).send()
    }
}
