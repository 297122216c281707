/*
 * Simulates two app restarts by seeding spark_info with a dayTime and with show and click counts,
 * then calling onCreate on the same application again. After each restart the test reads
 * AdCache.shownCounts and the stored counts, which hold Pair(show, click) per location and for
 * total.
 */
package app.ads

import android.content.Context
import androidx.work.impl.WorkManagerImpl
import com.brirozo.fast.HostTest
import com.brirozo.fast.model.SparkApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Show and click counts come back after a restart on the same day, zeroed on another. */
@RunWith(RobolectricTestRunner::class)
class AdCountsRestartTest : HostTest() {

    @Test
    fun countsSurviveARestartOnTheSameDayAndAreZeroedOnAnother() {
        val app = RuntimeEnvironment.getApplication() as SparkApplication
        val prefs = app.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
        // the start-up that Robolectric ran stored today's dayTime
        val today = AdCache.dayTime
        // Writes the counts together with the chosen dayTime, then runs start-up again so it reads
        // them back.
        fun restart(dayTime: Long) {
            prefs.edit().putLong("dayTime", dayTime)
                .putInt("AdLocationHome_show", 3).putInt("AdLocationHome_click", 1)
                .putInt("total_show", 5).putInt("total_click", 2).commit()
            // Clears the WorkManager instance that the earlier start-up left before onCreate runs
            // again.
            WorkManagerImpl.setDelegate(null)
            app.onCreate()
        }

        restart(today)
        // On the same day, the seeded counts come back unchanged.
        assertEquals(Pair(3, 1), AdCache.shownCounts["AdLocationHome"])
        assertEquals(Pair(5, 2), AdCache.shownCounts["total"])

        // A dayTime two days earlier is another day, so start-up zeroes the counts both in memory
        // and in the preferences.
        restart(today - 2 * 24 * 3600 * 1000L)
        assertEquals(Pair(0, 0), AdCache.shownCounts["AdLocationHome"])
        assertEquals(Pair(0, 0), AdCache.shownCounts["total"])
        assertEquals(0, prefs.getInt("AdLocationHome_show", -1))
        assertEquals(0, prefs.getInt("total_show", -1))
    }
}
