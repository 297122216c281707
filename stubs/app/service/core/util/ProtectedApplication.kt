// Stand-in for the VPN core's device-protected application context (the core itself needs a device).
package app.service.core.util

import android.app.Application
import android.content.Context
import android.content.ContextWrapper

/** The application's files in device-protected storage (readable before the user unlocks); its application is [app]. */
class ProtectedApplication(private val app: Application) : ContextWrapper(app.createDeviceProtectedStorageContext()) {
    override fun getApplicationContext(): Context = app
}
