/*
 * Pairs a characteristic's string value with its service and characteristic UUID strings,
 * comparing and hashing all three. A kept, private static factory builds it from positional
 * arguments.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

data class CharacteristicValue(
  val value: String,
  val serviceUUID: String,
  val characteristicUUID: String
) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is CharacteristicValue) return false
      // All three fields are non-null Strings, so each is compared by content.
      return java.util.Objects.deepEquals(value, other.value) &&
        java.util.Objects.deepEquals(serviceUUID, other.serviceUUID) &&
        java.util.Objects.deepEquals(characteristicUUID, other.characteristicUUID)
    }

    override fun hashCode(): Int {
      return arrayOf<Any?>(value, serviceUUID, characteristicUUID).contentDeepHashCode()
    }

    @DoNotStrip
    @Keep
    companion object {
      @DoNotStrip
      @Keep
      @JvmStatic
      private fun fromCpp(
          value: String,
          serviceUUID: String,
          characteristicUUID: String
      ): CharacteristicValue {
        // All three parameters are Strings passed by position, so swapping serviceUUID and
        // characteristicUUID would compile and go unnoticed.
        return CharacteristicValue(
          value,
          serviceUUID,
          characteristicUUID
        )
      }
    }
}
