// Stand-in for the VPN core's custom routing rules files (the core itself needs a device).
package app.service.rules

import android.content.Context
import f.service.AppHelper
import java.io.File

object CustomRules {
    /** The rules file [name] in [context]'s storage. */
    fun file(name: String, context: Context) = File(context.noBackupFilesDir, name)

    /** The rules file [name] in device-protected storage, where the service reads it. */
    fun ruleFile(name: String) = file(name, AppHelper.applicationInstance)
}
