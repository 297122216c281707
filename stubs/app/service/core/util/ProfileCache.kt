// Stand-in for the VPN core's profile cache (the core itself needs a device).
package app.service.core.util

import app.service.core.database.Profile

/**
 * No cache is kept: the profiles are already in device-protected storage (PrivateDatabase), so AppHelper always
 * falls through to the database.
 */
object ProfileCache {
    fun load(): Pair<Profile, Profile?>? = null
}
