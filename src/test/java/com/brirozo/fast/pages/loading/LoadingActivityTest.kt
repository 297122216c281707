/*
 * Drives LoadingActivity through its two ways in. A launcher intent with ACTION_MAIN must end by
 * starting MainActivity. The intent MainActivity starts on returning from background carries no
 * action and must only finish. The shared helper waits for the screen to finish and reads its next
 * started activity, while AdCache.shownCounts tells whether the launch ad was shown. The last test
 * calls LoadingViewModel directly to pin down when a finished ad state ends the loading.
 */
package com.brirozo.fast.pages.loading

import android.content.Intent
import app.ads.AdCache
import com.brirozo.fast.HostTest
import com.brirozo.fast.pages.main.MainActivity
import com.brirozo.fast.viewmodel.LoadingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The loading screen from the launcher and from a hot start. */
@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest : HostTest() {

    /**
     * Both launcher tests share this path; only the shown count of the loading ad differs between
     * them.
     */
    private fun launcherStartEndsInMain() {
        val loading = Robolectric.buildActivity(LoadingActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        waitFor("the loading screen to finish") { loading.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(loading).nextStartedActivity.component!!.className)
    }

    @Test
    fun launcherStartShowsTheCachedLaunchAdThenOpensMain() {
        waitForAdConfig()
        launcherStartEndsInMain()
        // first of the pair is how many times the loading location's ad was shown.
        assertEquals(1, AdCache.shownCounts["AdLocationLoading"]!!.first)
    }

    @Test
    fun withoutALaunchAdTheWaitEndsInMain() {
        waitForAdConfig()
        // A null config leaves the loading location with nothing to show, so the wait has to end
        // on its own with a show count of 0.
        AdCache.applyConfig(null)
        launcherStartEndsInMain()
        assertEquals(0, AdCache.shownCounts["AdLocationLoading"]!!.first)
    }

    @Test
    fun backFromBackgroundOpensLoadingWithoutMainActionWhichFinishesBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().stop()
        // Stopping and then restarting MainActivity is what makes it start the loading screen as a
        // hot start.
        main.restart().start().resume()
        val hot = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, hot.component!!.className)
        // The null action is what separates this intent from the launcher one built with
        // ACTION_MAIN.
        assertNull(hot.action)

        val loading = Robolectric.buildActivity(LoadingActivity::class.java, hot).setup().get()
        waitFor("the loading screen to finish") { loading.isFinishing }
        // On a hot start the loading screen only finishes and starts nothing, returning to the
        // screen below it.
        assertNull(shadowOf(loading).nextStartedActivity)
    }

    @Test
    fun finishedAdStatesEndTheLoadingOnlyOnceTheAdIsRequested() {
        val vm = LoadingViewModel()
        vm.setAdState("AdIsFailed")
        // Before adRequested is set, even a failed ad leaves the loading running.
        assertFalse(vm.loadingLiveData.value!!)
        vm.adRequested = true
        // from one finished state to another nothing happens
        vm.setAdState("AdIsClosed")
        assertFalse(vm.loadingLiveData.value!!)
        // Passing through AdIsLoading first makes AdIsClosed a change from an unfinished state,
        // and that change does end the loading.
        vm.setAdState("AdIsLoading")
        vm.setAdState("AdIsClosed")
        assertTrue(vm.loadingLiveData.value!!)

        // a prepared ad while the screen is not resumed fails to show and ends the loading too
        val paused = LoadingViewModel().apply { adRequested = true }
        paused.setAdState("AdIsPrepared")
        assertFalse(paused.showAdLiveData.value!!)
        assertEquals("AdIsFailedShow", paused.adState)
        assertTrue(paused.loadingLiveData.value!!)
    }
}
