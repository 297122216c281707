package app.vpn.client.viewmodel

import android.content.Context
import app.ads.AdCache
import app.net.request.ApiResponse
import com.brirozo.fast.model.SparkApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * The operation config: show and click caps per ad location and in total
 * ({"<location>": {"show": n, "click": m}, "total": {...}}). Each cap is stored as
 * "<location>_config_show" / "_config_click", where SparkApplication reads it at start, and
 * applied to AdCache.limitsByLocation at once.
 */
object DefaultConfigCallback : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        if (!response.isSuccess() || response.result.isEmpty()) return
        // An answer that is not the expected JSON counts as failed.
        val config = try { JSONObject(response.result) } catch (e: JSONException) { return }
        val editor = SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).edit()
        for (location in config.keys()) {
            val caps = config.optJSONObject(location) ?: continue
            val show = caps.optInt("show", 0)
            val click = caps.optInt("click", 0)
            editor.putInt(location + "_config_show", show).putInt(location + "_config_click", click)
            AdCache.limitsByLocation[location] = Pair(show, click)
        }
        editor.commit()
    }
}
