/*
 * Holds one GATT characteristic: its uuid, property strings, optional permissions, value and
 * descriptors. equals and hashCode treat the array fields by content, so two instances built from
 * separate but equal arrays match. The private static fromCpp factory only forwards its arguments
 * to the constructor.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class GATTCharacteristic(
  val uuid: String,
  val properties: Array<String>,
  val permissions: Array<GATTCharacteristicPermission>?,
  val value: String?,
  val descriptors: Array<GATTDescriptor>?
) {
  // Arrays are compared and hashed by content
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GATTCharacteristic) return false
    // deepEquals recurses into GATTDescriptor elements through their own equals, and a null array
    // matches only another null.
    return Objects.deepEquals(uuid, other.uuid) &&
      Objects.deepEquals(properties, other.properties) &&
      Objects.deepEquals(permissions, other.permissions) &&
      Objects.deepEquals(value, other.value) &&
      Objects.deepEquals(descriptors, other.descriptors)
  }

  override fun hashCode(): Int {
    // This must stay in step with equals, so it hashes the array fields by their contents rather
    // than by identity.
    return arrayOf<Any?>(uuid, properties, permissions, value, descriptors).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(uuid: String, properties: Array<String>, permissions: Array<GATTCharacteristicPermission>?, value: String?, descriptors: Array<GATTDescriptor>?): GATTCharacteristic {
      return GATTCharacteristic(uuid, properties, permissions, value, descriptors)
    }
  }
}
