/*
 * Room entity holding a typed byte payload per string key, where putLong stores type 4 and
 * getValue decodes types 3 and 4 back to Long.
 */
package app.keyvalue

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.nio.ByteBuffer

@Entity
class KeyValuePair {
  var type: Int = 0
  @PrimaryKey
  var key: String = ""

  var value: ByteArray = byteArrayOf()

  // Type 3 holds a 4-byte int, type 4 an 8-byte long.
  @JvmName("getLongValue")
  fun getValue(): Long? = when (type) {
      3 -> ByteBuffer.wrap(value).int.toLong()
      4 -> ByteBuffer.wrap(value).long
      else -> null
  }

  @Ignore
  constructor(key: String) {
    this.key = key
  }

  constructor()

  fun putLong(l: Long) = this.apply {
    this.type = 4
    // ByteBuffer is big-endian by default, so getValue's long read returns the same number.
    val byteBuffer = ByteBuffer.allocate(8)
    byteBuffer.putLong(l)
    this.value = byteBuffer.array()
  }

}
