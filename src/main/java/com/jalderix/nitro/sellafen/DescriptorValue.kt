/*
 * Carries a descriptor value as a string alongside the service, characteristic and descriptor UUID
 * strings, all four non-null. equals and hashCode compare and hash the four strings in the same
 * order, so two instances match only when every string matches exactly, letter case included.
 * fromCpp is a static factory that passes its arguments to the constructor unchanged.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Represents the current value of a descriptor.
 */
@DoNotStrip
data class DescriptorValue
@DoNotStrip
@Keep
constructor(
  val value: String,
  val serviceUUID: String,
  val characteristicUUID: String,
  val descriptorUUID: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DescriptorValue) return false
    return Objects.deepEquals(value, other.value) &&
      Objects.deepEquals(serviceUUID, other.serviceUUID) &&
      Objects.deepEquals(characteristicUUID, other.characteristicUUID) &&
      Objects.deepEquals(descriptorUUID, other.descriptorUUID)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(value, serviceUUID, characteristicUUID, descriptorUUID).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    fun fromCpp(value: String, serviceUUID: String, characteristicUUID: String, descriptorUUID: String): DescriptorValue {
      return DescriptorValue(value, serviceUUID, characteristicUUID, descriptorUUID)
    }
  }
}
