// Stand-in for the VPN core's server profile and its DAO (the core itself needs a device).
package app.service.core.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

/** A server to connect to; [udpFallback] is the id of the profile used for UDP, if any. */
@Entity
class Profile {
    @PrimaryKey(autoGenerate = true)
    var id = 0L
    var name: String? = null
    var host = ""
    var remotePort = 0
    var password = ""
    var method = ""
    var udpFallback: Long? = null
}

@Dao
interface ProfileDao {
    @Query("SELECT * FROM `Profile` WHERE `id` = :id")
    fun getById(id: Long): Profile?

    /** Returns the new row's id. */
    @Insert
    fun insert(profile: Profile): Long
}
