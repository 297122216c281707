/*
 * Writes through AppPrefs.publicStore with a change listener registered, then reads the values
 * back through a new SettingsStore built on the same Room DAO from PrivateDatabase.
 */
package base.proxy.core.preference

import androidx.preference.PreferenceDataStore
import com.brirozo.fast.HostTest
import com.github.shadowsocks.database.PrivateDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings persist as typed KeyValuePair rows through Room, and every put is heard. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest : HostTest() {
    @Test
    fun settingsSurviveANewStore() {
        val heard = mutableListOf<String>()
        AppPrefs.publicStore.registerChangeListener(object : SettingsListener {
            override fun onPreferenceChanged(store: PreferenceDataStore, key: String) {
                heard += key
            }
        })
        AppPrefs.publicStore.putLong("profileId", 7L)
        AppPrefs.publicStore.putString("serviceMode", "proxy")

        // A separate store reading the same DAO sees the values, so they reached the database.
        val reread = SettingsStore(PrivateDatabase.instance.keyValuePairDao())
        assertEquals(7L, reread.getLong("profileId"))
        assertEquals("proxy", reread.getString("serviceMode", null))
        // getLong without a default gives null for an absent key.
        assertNull(reread.getLong("absent"))
        // Each put was heard exactly once, in the order it was made.
        assertEquals(listOf("profileId", "serviceMode"), heard)
    }
}
