/*
 * Holds one GATT service, its characteristics and its optional included service ids. equals and
 * hashCode work on the arrays by content, and fromCpp forwards its arguments to the constructor.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class GATTService(
  val uuid: String,
  val characteristics: Array<GATTCharacteristic>,
  val includedServices: Array<String>?
) {
  // Arrays are compared and hashed by content
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GATTService) return false
    // Compares characteristics through GATTCharacteristic.equals, so whole trees, down to the
    // descriptors, are matched by content.
    return Objects.deepEquals(uuid, other.uuid) &&
      Objects.deepEquals(characteristics, other.characteristics) &&
      Objects.deepEquals(includedServices, other.includedServices)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode recurses into nested arrays, which keeps the hash consistent with
    // equals.
    return arrayOf<Any?>(uuid, characteristics, includedServices).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(uuid: String, characteristics: Array<GATTCharacteristic>, includedServices: Array<String>?): GATTService {
      return GATTService(uuid, characteristics, includedServices)
    }
  }
}
