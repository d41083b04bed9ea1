/*
 * Holds one key/value pair of discovery info with value equality. equals compares both strings and
 * hashCode hashes the same two fields in order, so equal entries hash alike. fromCpp is the entry
 * point native code uses to build one.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * One key/value pair of a multipeer peer's discovery info.
 */
data class MultipeerDiscoveryInfoEntry(
  val key: String,
  val value: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MultipeerDiscoveryInfoEntry) return false
    return Objects.deepEquals(key, other.key) && Objects.deepEquals(value, other.value)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(key, value).contentDeepHashCode()
  }

  companion object {
    /** Called from native code. */
    @JvmStatic
    @Keep
    @DoNotStrip
    @Suppress("unused")
    private fun fromCpp(key: String, value: String): MultipeerDiscoveryInfoEntry {
      return MultipeerDiscoveryInfoEntry(key, value)
    }
  }
}
