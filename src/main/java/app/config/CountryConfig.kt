/*
 * Keeps the user's region in the spark_info preferences. resolveCountry prefers a stored IP
 * country; failing that, it uses a stored country or, if none, the locale's country, and the
 * Boolean tells which source was used. saveIpCountry stores a new IP country only while the VPN is
 * disconnected, and then logs launch events.
 */
package app.config

import android.content.Context
import app.analytics.Analytics
import app.vpn.model.CurVpnState
import com.brirozo.fast.model.SparkApplication
import java.util.Locale

/**
 * Manages country detection and IP-based region tracking.
 */
object CountryConfig {

    /**
     * Lives in memory only, so launch_c_ip is logged at most once per process.
     */
    var launchLogged: Boolean = false

    fun resolveCountry(): Pair<String, Boolean> {
        val ip = SparkApplication.appContext
            .getSharedPreferences("spark_info", Context.MODE_PRIVATE)
            .getString("personIp", "") ?: ""

        // Example: with personIp and person_place both empty and a US locale, "US" is saved and
        // (US, false) is returned.
        if (ip.isEmpty()) {
            var country = SparkApplication.appContext
                .getSharedPreferences("spark_info", Context.MODE_PRIVATE)
                .getString("person_place", "") ?: ""
            // The locale country is saved the first time, so later calls keep returning it even if
            // the locale changes.
            if (country.isEmpty()) {
                country = Locale.getDefault().country
                SparkApplication.appContext
                    .getSharedPreferences("spark_info", Context.MODE_PRIVATE)
                    .edit()
                    .putString("person_place", country)
                    .commit()
            }
            return Pair(country, false)
        } else {
            return Pair(ip, true)
        }
    }

    fun saveIpCountry(ipCountry: String) {
        // Nothing is stored or logged while the VPN is connected or when the country is empty.
        if (!CurVpnState.getInstance().isConnected) {
            if (ipCountry.isNotEmpty()) {
                // No IP country stored yet means the first launch. This must be read before the
                // new IP is saved below; read after the save, it would always find one.
                val isFirstLaunch = !resolveCountry().second

                SparkApplication.appContext
                    .getSharedPreferences("spark_info", Context.MODE_PRIVATE)
                    .edit()
                    .putString("personIp", ipCountry)
                    .commit()

                Analytics.logUserProperties()

                if (!launchLogged) {
                    launchLogged = true
                    Analytics.logEvent("launch_c_ip", null)
                }

                if (isFirstLaunch) {
                    Analytics.logEvent("first_launch_m", null)
                }
            }
        }
    }

}
