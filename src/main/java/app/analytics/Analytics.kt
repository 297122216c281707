/*
 * Reports events and user properties to Firebase Analytics. Every call does nothing while
 * firebaseAnalytics is null, so it must be assigned first. logEvent and logUserProperties each
 * refresh install_time first, derived from the installTime millis kept in the spark_info
 * preferences. logUserProperties also stores the device country as person_place on first use and
 * sets person_ip from CountryConfig. logAdGet and logConnection only record IP and place pairs.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import app.config.CountryConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.brirozo.fast.model.SparkApplication
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Analytics {

    /**
     * Null turns every reporting method here into a no-op.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    fun logEvent(key: String, bundle: Bundle?) {
        logInstallTime()
        firebaseAnalytics?.logEvent(key, bundle)
    }

    fun logUserProperties() {
        logInstallTime()

        firebaseAnalytics?.let { analytics ->
            var place = SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).getString("person_place", "") ?: ""
            // The device country is stored on first use and reused afterwards
            if (place.isEmpty()) {
                place = Locale.getDefault().country
                // commit writes synchronously, so the stored place is in place before the property
                // is set.
                SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).edit().putString("person_place", place).commit()
            }
            analytics.setUserProperty("person_place", place)
        }
        // The first value of the CountryConfig pair is used as the IP property.
        firebaseAnalytics?.setUserProperty("person_ip", CountryConfig.resolveCountry().first)
    }

    fun logInstallTime() {
        firebaseAnalytics?.setUserProperty("install_time", getInstallAge())
    }

    private fun getInstallAge(): String {
        val installTime = SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).getLong("installTime", 0)
        // A missing install time reads as 0 and is reported as "0", the same label as a same-day
        // install.
        if (installTime == 0L) return "0"

        // Both times are cut to local midnight so the difference counts calendar days: installed
        // 23:00, checked 01:00 next day gives 1.
        val installDay = Calendar.getInstance().apply {
            time = Date(installTime)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val currentDay = Calendar.getInstance().apply {
            time = Date(System.currentTimeMillis())
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val ageDay = (currentDay.time.time - installDay.time.time) / (24 * 3600 * 1000)
        // Bucket the age into days, weeks or months
        return when {
            ageDay < 7 -> ageDay.toString()
            // Integer division: 10 days gives 10/7 = 1, so "1w"; 27 days gives "3w".
            ageDay in 7..27 -> (ageDay / 7).toInt().toString() + "w"
            // From 60 on, the else branch uses Long division: 60 gives 2 + (-1)/30 = 2, so "2m";
            // 91 gives 2 + 30/30 = 3, so "3m".
            ageDay in 28..59 -> "1m"
            else -> (2 + (ageDay - 61) / 30).toInt().toString() + "m"
        }
    }


    fun logAdGet(ip: String, place: String) {
        firebaseAnalytics?.setUserProperty("adGet_ip", ip)
        firebaseAnalytics?.setUserProperty("adGet_place", place)
    }

    fun logConnection(conIp: String, conPlace: String) {
        firebaseAnalytics?.setUserProperty("conn_ip", conIp)
        firebaseAnalytics?.setUserProperty("conn_place", conPlace)
    }
}
