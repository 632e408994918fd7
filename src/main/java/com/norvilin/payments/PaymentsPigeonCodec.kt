/*
 * Defines the payments data types and a message codec that carries them next to the standard
 * types. Writing a payments value emits a tag from 129 to 132 and then the value's fields as one
 * standard list. Reading sends tags below 129 to the standard codec; for the others it reads that
 * list back and rebuilds the object by field position. The field order in writeValue and
 * readValueOfType must therefore match.
 */
package com.norvilin.payments

import R7.StandardMessageCodec
import java.io.DataOutputStream
import java.nio.ByteBuffer

data class DiscoverConfig(val discoveryMethod: String, val simulated: Boolean)

data class CollectConfiguration(val skipTipping: Boolean)

data class Reader(val serialNumber: String, val discoveryMethod: String, val locationId: String?)

enum class ReaderConnectionStatus { NOT_CONNECTED, CONNECTING, CONNECTED }

/** Standard codec plus the payments types, each as a type tag and the list of its fields. */
class PaymentsPigeonCodec : StandardMessageCodec() {
  @Suppress("UNCHECKED_CAST")
  override fun readValueOfType(type: Int, buffer: ByteBuffer): Any? {
    if (type < 129) return super.readValueOfType(type, buffer)
    val f = readValue(buffer) as List<Any?>
    return when (type) {
      // The enum travels as its ordinal, so CONNECTED is written as 2 and read back as entries[2];
      // reordering the constants changes what each number means.
      129 -> ReaderConnectionStatus.entries[f[0] as Int]
      130 -> DiscoverConfig(f[0] as String, f[1] as Boolean)
      131 -> CollectConfiguration(f[0] as Boolean)
      132 -> Reader(f[0] as String, f[1] as String, f[2] as String?)
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(out: DataOutputStream, value: Any?) {
    val (tag, fields) =
        when (value) {
          is ReaderConnectionStatus -> 129 to listOf(value.ordinal)
          is DiscoverConfig -> 130 to listOf(value.discoveryMethod, value.simulated)
          is CollectConfiguration -> 131 to listOf(value.skipTipping)
          is Reader -> 132 to listOf(value.serialNumber, value.discoveryMethod, value.locationId)
          else -> return super.writeValue(out, value)
        }
    out.write(tag)
    // The field list goes through super.writeValue with its own standard list tag, which is what
    // readValue consumes in readValueOfType.
    super.writeValue(out, fields)
  }
}
