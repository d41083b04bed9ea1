/*
 * Pairs a uuid string with a data string as one value whose equality and hash use both fields, and
 * a kept static factory builds it for callers outside Kotlin.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class ServiceDataEntry(
  val uuid: String,
  val data: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ServiceDataEntry) return false
    // Both fields are non-null Strings, so deepEquals here reduces to ordinary string equality.
    return Objects.deepEquals(uuid, other.uuid) && Objects.deepEquals(data, other.data)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(uuid, data).contentDeepHashCode()
  }

  companion object {
    /** Called from native code. */
    @JvmStatic
    @Keep
    @DoNotStrip
    @Suppress("unused")
    private fun fromCpp(uuid: String, data: String): ServiceDataEntry {
      return ServiceDataEntry(uuid, data)
    }
  }
}
