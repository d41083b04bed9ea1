/*
 * Describes a bonded device by id, optional name and BluetoothDeviceType, with explicit
 * field-by-field equality and hashing. A kept, private static factory builds it from positional
 * arguments.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

data class BondedDevice(
  val id: String,
  val name: String?,
  val type: BluetoothDeviceType
) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is BondedDevice) return false
      // Objects.deepEquals treats two null names as equal and a null against a non-null name as
      // unequal; in the hash, a null name contributes zero.
      return java.util.Objects.deepEquals(id, other.id) &&
        java.util.Objects.deepEquals(name, other.name) &&
        java.util.Objects.deepEquals(type, other.type)
    }

    override fun hashCode(): Int {
      return arrayOf<Any?>(id, name, type).contentDeepHashCode()
    }

    @DoNotStrip
    @Keep
    companion object {
      @DoNotStrip
      @Keep
      @JvmStatic
      private fun fromCpp(
          id: String,
          name: String?,
          type: BluetoothDeviceType
      ): BondedDevice {
        return BondedDevice(
          id,
          name,
          type
        )
      }
    }
}
