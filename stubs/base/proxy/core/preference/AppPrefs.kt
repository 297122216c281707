// Stand-in for the VPN core's settings store (the core itself needs a device).
package base.proxy.core.preference

import androidx.preference.PreferenceDataStore
import app.keyvalue.KeyValuePair
import app.keyvalue.KeyValuePairDao
import com.github.shadowsocks.database.PrivateDatabase
import java.util.concurrent.CopyOnWriteArraySet

interface SettingsListener {
    fun onPreferenceChanged(store: PreferenceDataStore, key: String)
}

/**
 * Settings kept as KeyValuePair rows: longs as type 4 (KeyValuePair.putLong), booleans as longs 0/1, strings as
 * type [TYPE_STRING] (UTF-8). Every put tells the registered listeners.
 */
class SettingsStore(internal val dao: KeyValuePairDao) : PreferenceDataStore() {
    private val listeners = CopyOnWriteArraySet<SettingsListener>()

    fun registerChangeListener(listener: SettingsListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: SettingsListener) = listeners.remove(listener)

    /** Null when [key] is absent or holds no number. */
    fun getLong(key: String): Long? = dao.get(key)?.getValue()
    override fun getLong(key: String, defValue: Long) = getLong(key) ?: defValue
    override fun putLong(key: String, value: Long) = put(KeyValuePair(key).putLong(value))

    override fun getBoolean(key: String, defValue: Boolean) = getLong(key)?.let { it != 0L } ?: defValue
    override fun putBoolean(key: String, value: Boolean) = putLong(key, if (value) 1L else 0L)

    override fun getString(key: String, defValue: String?) =
        dao.get(key)?.takeIf { it.type == TYPE_STRING }?.value?.toString(Charsets.UTF_8) ?: defValue

    /** A null [value] removes the setting. */
    override fun putString(key: String, value: String?) {
        if (value == null) {
            dao.delete(key)
            changed(key)
        } else put(KeyValuePair(key).apply { type = TYPE_STRING; this.value = value.toByteArray() })
    }

    private fun put(pair: KeyValuePair) {
        dao.insert(pair)
        changed(pair.key)
    }

    private fun changed(key: String) = listeners.forEach { it.onPreferenceChanged(this, key) }

    companion object {
        const val TYPE_STRING = 5
    }
}

/** The one settings store and the settings read from it. */
object AppPrefs {
    private var store: SettingsStore? = null

    /** The store over the current database (PrivateDatabase.instance). */
    val publicStore: SettingsStore
        @Synchronized get() {
            val dao = PrivateDatabase.instance.keyValuePairDao()
            return store?.takeIf { it.dao === dao } ?: SettingsStore(dao).also { store = it }
        }

    /** "vpn", "proxy" or "transproxy". */
    fun serviceMode() = publicStore.getString("serviceMode", null) ?: "vpn"

    /** Whether work may run once the user has unlocked the device; off unless set. */
    fun canRunUserWork() = publicStore.getBoolean("userWork", false)

    /** True until the first-run setup (AssetSyncTask) has been done. */
    fun needsSetup() = !publicStore.getBoolean("setupDone", false)
}
