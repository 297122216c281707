package com.brirozo.fast

import android.provider.Settings
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part before Robolectric creates the Application: the stub backend runs and the
 * app's endpoints point at it, and the device has an android id as a real one does.
 */
class HostSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        HostTest.backend
        Settings.System.putString(null, "android_id", "0123456789abcdef")
    }
}
