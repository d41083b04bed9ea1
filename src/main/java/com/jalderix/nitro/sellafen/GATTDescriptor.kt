/*
 * Holds one GATT descriptor's uuid, optional value and optional permission strings. equals and
 * hashCode compare the permissions array by content, and fromCpp just forwards its arguments to
 * the constructor.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class GATTDescriptor(
  val uuid: String,
  val value: String?,
  val permissions: Array<String>?
) {
  // Arrays are compared and hashed by content
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GATTDescriptor) return false
    // Two descriptors with null permissions are equal, but null never equals an empty array.
    return Objects.deepEquals(uuid, other.uuid) &&
      Objects.deepEquals(value, other.value) &&
      Objects.deepEquals(permissions, other.permissions)
  }

  override fun hashCode(): Int {
    // Hashes permissions by content, which keeps it in step with equals.
    return arrayOf<Any?>(uuid, value, permissions).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(uuid: String, value: String?, permissions: Array<String>?): GATTDescriptor {
      return GATTDescriptor(uuid, value, permissions)
    }
  }
}
