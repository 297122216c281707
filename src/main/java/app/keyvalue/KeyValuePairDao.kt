/*
 * Room lookups by string key: insert replaces a row with the same key, get yields null when
 * absent, delete returns rows removed.
 */
package app.keyvalue

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KeyValuePairDao {
  @Query("SELECT * FROM `KeyValuePair` WHERE `key` = :key")
  fun get(key: String): KeyValuePair?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(keyValuePair: KeyValuePair): Long

  @Query("DELETE FROM `KeyValuePair` WHERE `key` = :key")
  fun delete(key: String): Int
}
