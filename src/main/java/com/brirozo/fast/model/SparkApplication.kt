/*
 * Sets up the app when a process starts. The main process alone sets up analytics, per-location ad
 * counters and limits, the ad config, and a background country lookup. Every process then moves
 * old data, starts WorkManager, copies bundled assets and creates notification channels. Ad
 * counters sit in AdCache maps keyed by location plus a "total" key, and are loaded from saved
 * preferences or reset to zero when the stored day is not today. Order matters: the default time
 * zone is set before any Calendar is built.
 */
package com.brirozo.fast.model

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.UserManager

import androidx.core.content.getSystemService
import androidx.work.Configuration
import androidx.work.WorkManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity

import app.lifecycle.ActivityLifecycleTracker
import f.service.ActivityIntentFactory
import f.service.AppHelper
import app.service.rules.CustomRules
import app.service.net.AssetSyncTask
import app.service.net.SupportCheck
import base.proxy.core.preference.AppPrefs
import app.service.utils.work.UnlockedUserTask

import app.ads.AdCache
import app.ads.AdConfigSaver
import app.ads.loader.AdLoader
import app.ads.state.AdLocations
import app.analytics.Analytics
import app.config.AdIdFetcher
import app.config.ApiUrls
import app.config.CountryConfig
import app.config.StatsReporter
import app.net.request.RequestInfo
import app.provider.AdConfigsCallback
import app.provider.IpCallback
import app.provider.Prefs

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class SparkApplication: Application() {
    companion object {
        /**
         * Set only inside the main-process block of onCreate, so reading it, or appPackageName, in
         * any other process throws because the lateinit was never set.
         */
        lateinit var appContext: Context
        val appPackageName: String
            get() = appContext.packageName
    }

    override fun onCreate() {
        super.onCreate()

        // Finds this process's name by matching its pid in the running process list; if nothing
        // matches, the name stays empty and the main-process block is skipped.
        val pid = Process.myPid()
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName: String = ""
        for (process in activityManager.runningAppProcesses) {
                if (process.pid == pid) {
                    processName = process.processName
                    break
                }
            }

        // Only the process named after the package runs this block; the app's other processes go
        // straight to the shared setup below.
        if (processName == packageName ) {
            appContext = this
            // Set before any Calendar is created, so the same-day check below compares GMT
            // calendar days, not local ones.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            // A stored 0 means no install time yet, so the time is written once and kept on later
            // launches.
            if(appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).getLong("installTime", 0) == 0L) {
                val time = System.currentTimeMillis()
                appContext.getSharedPreferences("spark_info", Context.MODE_PRIVATE).edit()
                    .putLong("installTime", time).commit()
            }

            Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
            Analytics.logAdGet("none", "none")
            Analytics.logConnection("none", "none")
            Analytics.logUserProperties()

            //init ad cache
            // Every location gets a loading flag, a request list and an ad list before any
            // counters are read.
            AdLocations.locations.forEach {
                AdLocations.loadingFlags[it] = false
            }

            AdLocations.locations.forEach {
                AdLoader.pendingRequests[it] = mutableListOf()
            }

            AdLocations.locations.forEach {
                AdCache.adsByLocation[it] = arrayListOf()
            }

            // The saved day stamp defaults to 0, which is in 1970 and never matches today, so a
            // first launch takes the reset path.
            AdCache.saveDayTime(Prefs.getLong("dayTime", 0))
            val oldTime = AdCache.dayTime
            val newTime = System.currentTimeMillis()
            val oldCal = Calendar.getInstance()
            val newCal = Calendar.getInstance()
            oldCal.time = Date(oldTime)
            newCal.time = Date(newTime)
            // Era, year and day of year must all match; for example, 23:59 GMT and 00:01 GMT the
            // next day differ in DAY_OF_YEAR and count as a new day.
            val sameDay = oldCal.get(Calendar.ERA) == newCal.get(Calendar.ERA) &&
                oldCal.get(Calendar.YEAR) == newCal.get(Calendar.YEAR) &&
                oldCal.get(Calendar.DAY_OF_YEAR) == newCal.get(Calendar.DAY_OF_YEAR)

            // A new day moves the stamp to now, so later launches on the same day read the saved
            // counters instead of resetting them.
            if (!sameDay) {
                AdCache.saveDayTime(System.currentTimeMillis())
            }
            // Limits are loaded whatever the day, since only the show and click counts are reset
            // daily.
            AdCache.limitsByLocation["total"] = Pair(
                Prefs.getInt("total_config_show", 0),
                Prefs.getInt("total_config_click", 0))
            if(sameDay) {
                AdCache.shownCounts["total"] =
                    Pair(Prefs.getInt("total_show", 0), Prefs.getInt("total_click", 0))
            } else {
                AdCache.shownCounts["total"] = Pair(0, 0)
                Prefs.putInt("total_show", 0)
                Prefs.putInt("total_click", 0)
            }
            // Each location keeps its counts under its name plus "_show" or "_click", and its
            // limits under "_config_show" or "_config_click", in spark_info.
            AdLocations.locations.forEach {
                if(sameDay) {
                    AdCache.shownCounts[it] =
                        Pair(appContext.getSharedPreferences(
                            "spark_info", Context.MODE_PRIVATE).getInt(it + "_show", 0),
                            appContext.getSharedPreferences(
                            "spark_info", Context.MODE_PRIVATE).getInt(it + "_click", 0))
                } else {
                    AdCache.shownCounts[it] = Pair(0, 0)
                    appContext.getSharedPreferences(
                        "spark_info", Context.MODE_PRIVATE).edit().putInt(it + "_show", 0).commit()
                    appContext.getSharedPreferences(
                        "spark_info", Context.MODE_PRIVATE).edit().putInt(it + "_click", 0).commit()
                }
                AdCache.limitsByLocation[it] =
                    Pair(appContext.getSharedPreferences(
                        "spark_info", Context.MODE_PRIVATE).getInt(it + "_config_show", 0),
                        appContext.getSharedPreferences(
                            "spark_info", Context.MODE_PRIVATE).getInt(it + "_config_click", 0))
            }

            // If reading or parsing the normal config throws, the config from getAdConfig(true) is
            // applied instead; an empty string applies null rather than being parsed.
            var config = ""
            try {
                config = AdCache.getAdConfig(false)
                AdCache.applyConfig(if (config.isEmpty()) null else JSONObject(config))
            } catch(e: Exception) {
                config = AdCache.getAdConfig(true)
                AdCache.applyConfig(if (config.isEmpty()) null else JSONObject(config))
            }

            RequestInfo(
                ApiUrls.Endpoints.advUrl,
                "",
                callback = AdConfigsCallback(
                    AdConfigSaver
                )
            ).send()

            Thread(AdIdFetcher(StatsReporter)).start()
            // Each round posts the IP request, waits 11 seconds for IpCallback, then asks
            // CountryConfig; the loop ends only when the code is non-empty and filled is true, so
            // a reply within the first 11 seconds ends it after one round.
            GlobalScope.launch {
                var (code, filled) = Pair("", false)
                // poll until the country code has been resolved
                while (code.isEmpty() || filled == false) {
                    RequestInfo(
                        ApiUrls.Endpoints.parseIpUrl,
                        "",
                        method = "post",
                        callback = IpCallback
                    ).send()
                    delay(11000L)
                    val (code1, filled1) = CountryConfig.resolveCountry()
                    code = code1
                    filled = filled1
                }
            }



            registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
        }

        // Set in every process, since the code from here on runs whatever the process name.
        AppHelper.app = this
        AppHelper.pendingIntentFactory = ActivityIntentFactory(MainActivity::class)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The old rules file's text is copied to the new rule file and the old file is
            // deleted, so the copy happens only once.
            AppHelper.applicationInstance.moveDatabaseFrom(this, "config.db")
            val oldRules = CustomRules.file("custom-rules", this)
            if (oldRules.canRead()) {
                CustomRules.ruleFile("custom-rules").writeText(oldRules.readText())
                oldRules.delete()
            }
        }

        System.setProperty("kotlinx.coroutines.debug", "on")
        WorkManager.initialize(AppHelper.applicationInstance, Configuration.Builder().build())
        // Unlocked-user work starts here only if the user is already unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && AppPrefs.canRunUserWork()) {
            getSystemService<UserManager>()?.run {
                if (isUserUnlocked) UnlockedUserTask.start()
            }
        }
        // Blocks onCreate until AssetSyncTask finishes, only when setup is needed and SupportCheck
        // fails.
        if (AppPrefs.needsSetup() && !SupportCheck.check()) runBlocking(block = AssetSyncTask())

        // Copies the bundled acl assets into noBackupFilesDir once per install or update; the
        // default -1 forces a copy on first run, and the stamp is written even after an
        // IOException, so a failed copy waits for the next update.
        if (AppPrefs.publicStore.getLong("assetUpdateTime", -1L) != AppHelper.packageInfo.lastUpdateTime) {
            try {
                for (path in assets.list("acl")!!) assets.open("acl/$path").use { input ->
                    File(AppHelper.applicationLazy.value.noBackupFilesDir, path).outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            AppPrefs.publicStore.putLong("assetUpdateTime", AppHelper.packageInfo.lastUpdateTime)
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = AppHelper.app.getSystemService<NotificationManager>()!!
            // Creates three low-importance channels, one per service mode, then removes the
            // service-nat channel.
            nm.createNotificationChannels(arrayOfNulls<NotificationChannel>(3).apply {
                val id = "service-vpn"
                val name = AppHelper.app.getText(R.string.service_vpn)
                // IMPORTANCE_NONE = 0
                // IMPORTANCE_MIN = 1
                // IMPORTANCE_LOW = 2
                // IMPORTANCE_DEFAULT = 3
                // IMPORTANCE_HIGH = 4
                set(0, NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW))
                set(1, NotificationChannel("service-proxy", AppHelper.app.getText(R.string.service_proxy), NotificationManager.IMPORTANCE_LOW))
                set(2, NotificationChannel("service-transproxy", AppHelper.app.getText(R.string.service_transproxy), NotificationManager.IMPORTANCE_LOW))
            }.asList())
            nm.deleteNotificationChannel("service-nat")
        }
    }
}
