// Stand-in for the VPN core's profile store (the core itself needs a device).
package base.proxy.core.database

import app.service.core.database.Profile
import com.github.shadowsocks.database.PrivateDatabase

object ProfileStore {
    /** Stores [profile] as a new row and gives it that row's id. */
    fun createProfile(profile: Profile) = profile.apply { id = PrivateDatabase.instance.profileDao().insert(this) }

    fun getProfile(id: Long) = PrivateDatabase.instance.profileDao().getById(id)
}
