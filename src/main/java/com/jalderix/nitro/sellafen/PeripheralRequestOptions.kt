/*
 * Optional mode and millisecond timeout for peripheral requests, compared and hashed by value;
 * either field may be null when it is not set.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import java.util.Objects
import kotlin.jvm.JvmStatic

data class PeripheralRequestOptions(
  val mode: PeripheralRequestMode?,
  val timeoutMs: Double?
) {
  /**
   * Two options with both fields null are equal, and timeouts compare as boxed Doubles, so 1000.0
   * equals 1000.0 but 0.0 differs from -0.0.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PeripheralRequestOptions) return false
    return Objects.deepEquals(mode, other.mode) &&
      Objects.deepEquals(timeoutMs, other.timeoutMs)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(mode, timeoutMs).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    private fun fromCpp(
      mode: PeripheralRequestMode?,
      timeoutMs: Double?
    ): PeripheralRequestOptions {
      return PeripheralRequestOptions(
        mode,
        timeoutMs
      )
    }
  }
}
