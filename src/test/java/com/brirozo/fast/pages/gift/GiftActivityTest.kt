/*
 * Opens the main screen and the location list side by side, clicks each screen's gift icon and
 * reads back the activity it started. Both must start GiftActivity and differ only in their "from"
 * extra. The list's intent is then used to build GiftActivity itself, and the test waits until the
 * gift location's show counter in "spark_info" reaches one.
 */
package com.brirozo.fast.pages.gift

import android.content.Context
import android.view.View
import com.brirozo.fast.HostTest
import com.brirozo.fast.R
import com.brirozo.fast.pages.locations.LocationActivity
import com.brirozo.fast.pages.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gift icons of the main screen and the location list open the gift page and its ad. */
@RunWith(RobolectricTestRunner::class)
class GiftActivityTest : HostTest() {

    @Test
    fun giftIconsOpenTheGiftPageWhichShowsTheGiftAd() {
        waitForAdConfig()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        // The pairs are mapped in order, so opened[0] belongs to the main screen and opened[1] to
        // the location list.
        val opened = listOf(main to R.id.giftImg, list to R.id.gfitImg).map { (screen, icon) ->
            screen.findViewById<View>(icon).performClick()
            shadowOf(screen).nextStartedActivity
        }
        assertEquals(listOf(GiftActivity::class.java.name, GiftActivity::class.java.name), opened.map { it.component?.className })
        // HPage and nation are the from values the two screens pass to the gift page.
        assertEquals(listOf("HPage", "nation"), opened.map { it.getStringExtra("from") })

        Robolectric.buildActivity(GiftActivity::class.java, opened[1]).setup()
        val prefs = app.getSharedPreferences("spark_info", Context.MODE_PRIVATE)
        // AdLocationGift_show counts shows of the gift ad; 1 means it was shown exactly once.
        waitFor("the gift ad to show") { prefs.getInt("AdLocationGift_show", 0) == 1 }
    }
}
