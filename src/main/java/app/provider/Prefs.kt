/*
 * Reads and writes ints and longs in the app's private "spark_info" preferences, which are looked
 * up again from the application context on every access.
 */
package app.provider

import android.content.Context
import android.content.SharedPreferences
import com.brirozo.fast.model.SparkApplication

/**
 * The "spark_info" preferences of the application.
 */
object Prefs {

    /**
     * This is a getter, so each read or write asks SparkApplication.appContext for the preferences
     * anew.
     */
    private val prefs: SharedPreferences
        get() = SparkApplication.appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE)

    /**
     * The default comes back when the key is absent.
     */
    fun getLong(key: String, default: Long): Long {
        return prefs.getLong(key, default)
    }

    fun getInt(key: String, default: Int): Int {
        return prefs.getInt(key, default)
    }

    // commit() writes synchronously
    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }
}
