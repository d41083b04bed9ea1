/*
 * Holds an L2CAP channel's id, PSM number and optional device id as a value type whose equality
 * and hash compare every field by content.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents an L2CAP channel.
 */
data class L2CAPChannel(
  val id: String,
  val psm: Double,
  val deviceId: String?
) {
  /**
   * psm is compared as a boxed Double, so 0.0 and -0.0 are unequal while NaN equals NaN.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is L2CAPChannel) return false
    return Objects.deepEquals(id, other.id) &&
      Objects.deepEquals(psm, other.psm) &&
      Objects.deepEquals(deviceId, other.deviceId)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(id, psm, deviceId).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    private fun fromCpp(
      id: String,
      psm: Double,
      deviceId: String?
    ): L2CAPChannel {
      return L2CAPChannel(
        id,
        psm,
        deviceId
      )
    }
  }
}
