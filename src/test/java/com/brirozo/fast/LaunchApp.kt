package com.brirozo.fast

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here (see README; not part of `mvn test`): the stub
 * backend on loopback, the Application and the manifest's launcher activity created by
 * Robolectric, the main looper run for launch.seconds (default 20); each screen that opens is
 * created in turn and what it shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp : HostTest() {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("launch.seconds") ?: "20").toLong()
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                println("== ${type.simpleName} opened")
            }
            runFor(1000)
            intent = activity?.let { shadowOf(it).nextStartedActivity }
            activity?.let { println("-- ${it.javaClass.simpleName}${if (it.isFinishing) " (finished)" else ""}: ${texts(it.window.decorView)}") }
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
