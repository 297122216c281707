// Stand-in for the VPN core's private database (the core itself needs a device).
package com.github.shadowsocks.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.keyvalue.KeyValuePair
import app.keyvalue.KeyValuePairDao
import app.service.core.database.Profile
import app.service.core.database.ProfileDao
import f.service.AppHelper

/** Profiles and settings, in "config.db" in device-protected storage (AppHelper.applicationInstance). */
@Database(entities = [Profile::class, KeyValuePair::class], version = 1, exportSchema = false)
abstract class PrivateDatabase : RoomDatabase() {
    abstract fun profileDao(): ProfileDao
    abstract fun keyValuePairDao(): KeyValuePairDao

    companion object {
        private var owner: Context? = null
        private var db: PrivateDatabase? = null

        /**
         * The database of the current AppHelper.applicationInstance (Robolectric makes a new application for each
         * test). The callers are synchronous, hence main-thread queries.
         */
        val instance: PrivateDatabase
            @Synchronized get() {
                val context = AppHelper.applicationInstance
                if (owner !== context) {
                    db?.close()
                    db = Room.databaseBuilder(context, PrivateDatabase::class.java, "config.db")
                        .allowMainThreadQueries().build()
                    owner = context
                }
                return db!!
            }
    }
}
