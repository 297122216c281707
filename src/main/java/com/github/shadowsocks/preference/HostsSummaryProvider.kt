/*
 * Supplies an EditTextPreference summary giving how many hosts its text lists.
 */
package com.github.shadowsocks.preference

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import com.brirozo.fast.R

import app.service.net.HostList

object HostsSummaryProvider : Preference.SummaryProvider<EditTextPreference> {
    override fun provideSummary(preference: EditTextPreference): CharSequence {
        // Null text counts as empty; the count picks the plural form and fills it.
        val hostCount = HostList(preference.text.orEmpty()).hosts.size
        return preference.context.resources.getQuantityString(R.plurals.hosts_summary, hostCount, hostCount)
    }
}
