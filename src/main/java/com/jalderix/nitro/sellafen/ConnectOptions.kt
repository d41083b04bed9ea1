/*
 * Holds two optional connect settings, a timeout and an auto-connect flag, where null means unset.
 * Equality and hashing go field by field, and fromCpp builds instances through a static factory.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

@DoNotStrip
data class ConnectOptions
@DoNotStrip
@Keep
constructor(
  val timeoutMs: Double?,
  val autoConnect: Boolean?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ConnectOptions) return false
    // Boxed values use Double.equals, so NaN equals NaN but 0.0 and -0.0 differ, and null matches
    // only null.
    return Objects.deepEquals(timeoutMs, other.timeoutMs) &&
      Objects.deepEquals(autoConnect, other.autoConnect)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(timeoutMs, autoConnect).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    fun fromCpp(timeoutMs: Double?, autoConnect: Boolean?): ConnectOptions {
      return ConnectOptions(timeoutMs, autoConnect)
    }
  }
}
