/*
 * Runs a background thread that posts a heartbeat request every 60 seconds while the service
 * lives, then posts one last heartbeat with a different state on destroy. Each request appends a
 * state to beatParams, which is built once from the package name, version name and Android ID.
 */
package com.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.provider.Settings
import app.net.request.RequestInfo
import app.config.ApiUrls
import app.provider.OperationConfigCallback
import com.brirozo.fast.model.SparkApplication

class BeatServer : Service() {
    //销毁
    @Volatile
    private var destroyed = false
    /**
     * Evaluated when the service object is constructed, so SparkApplication.appContext must
     * already be set by then.
     */
    private var beatParams = "&extent=${SparkApplication.appPackageName}&pupil=${getVersion()}" +
            "&surveys=${getAndroidId()}&battles=modeS"
    private fun getAndroidId(): String {
        return Settings.System.getString(SparkApplication.appContext.contentResolver, "android_id")
    }
    private fun getVersion(): String {
        val packageManager = SparkApplication.appContext.packageManager
        val pkInfo = packageManager.getPackageInfo(SparkApplication.appContext.packageName, 0)
        return pkInfo.versionName
    }
    //发送心跳包
    private fun sendBeat(state: String) {
        val params = beatParams + "&pockets=${state}"
        val req = RequestInfo(ApiUrls.Endpoints.heartbeatUrl, params, isEncrypt = true, callback = OperationConfigCallback(null))
        req.send()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Thread {
            while (true) {
                if (destroyed) {
                    break
                }
                //60秒心跳
                sendBeat("basements")
                Thread.sleep(60000)
            }
        }.start()
    }

    override fun onDestroy() {
        destroyed = true
        //销毁前发送
        sendBeat("administration")
        super.onDestroy()
    }
}
