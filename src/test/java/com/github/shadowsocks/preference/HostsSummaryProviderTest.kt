/*
 * Puts text into an EditTextPreference and checks the summary HostsSummaryProvider gives for it,
 * in both the singular and the plural form.
 */
package com.github.shadowsocks.preference

import androidx.preference.EditTextPreference
import com.brirozo.fast.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** "N hosts" from the preference's text. */
@RunWith(RobolectricTestRunner::class)
class HostsSummaryProviderTest : HostTest() {
    @Test
    fun countsOneHostPerLine() {
        val preference = EditTextPreference(RuntimeEnvironment.getApplication())
        preference.text = "example.org"
        assertEquals("1 host", HostsSummaryProvider.provideSummary(preference))
        // Five lines give three hosts: the comment line and the blank line are not counted,
        // surrounding spaces are ignored, and a note after # still lets its host count.
        preference.text = "a.example\n# a comment\n\n  b.example  \nc.example # its note"
        assertEquals("3 hosts", HostsSummaryProvider.provideSummary(preference))
    }
}
