/*
 * Holds one advertisement's settings as an immutable value that Kotlin code or native code
 * (through fromCpp) can build. The data-class defaults would compare and hash the two Array fields
 * by reference, so equals and hashCode are overridden to use their contents: separate arrays with
 * equal elements give equal instances.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Represents a AdvertisingOptions, backed by a C++ struct.
 */
@Keep
@DoNotStrip
data class AdvertisingOptions(
  val serviceUUIDs: Array<String>,
  val localName: String?,
  val manufacturerData: String?,
  val manufacturerCompanyId: Double?,
  val manufacturerDataEntries: Array<ManufacturerDataEntry>?,
  val advertisingData: AdvertisingDataTypes?
) {
  // Array fields are compared and hashed by content
  override fun equals(other: Any?): Boolean {
    // Same instance: skip the field-by-field walk.
    if (this === other) return true
    if (other !is AdvertisingOptions) return false
    // deepEquals counts two nulls as equal and one null as unequal, and compares arrays element by
    // element. The Double uses Double.equals, so NaN equals NaN but 0.0 differs from -0.0.
    return Objects.deepEquals(serviceUUIDs, other.serviceUUIDs) &&
      Objects.deepEquals(localName, other.localName) &&
      Objects.deepEquals(manufacturerData, other.manufacturerData) &&
      Objects.deepEquals(manufacturerCompanyId, other.manufacturerCompanyId) &&
      Objects.deepEquals(manufacturerDataEntries, other.manufacturerDataEntries) &&
      Objects.deepEquals(advertisingData, other.advertisingData)
  }

  override fun hashCode(): Int {
    // Uses the same content rules as equals, so instances that are equal hash alike.
    return arrayOf<Any?>(serviceUUIDs, localName, manufacturerData, manufacturerCompanyId, manufacturerDataEntries, advertisingData).contentDeepHashCode()
  }

  companion object {
    /**
     * Constructor called from C++
     */
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(serviceUUIDs: Array<String>, localName: String?, manufacturerData: String?, manufacturerCompanyId: Double?, manufacturerDataEntries: Array<ManufacturerDataEntry>?, advertisingData: AdvertisingDataTypes?): AdvertisingOptions {
      // Passes every argument on unchanged, so the instance holds the very arrays it received.
      return AdvertisingOptions(serviceUUIDs, localName, manufacturerData, manufacturerCompanyId, manufacturerDataEntries, advertisingData)
    }
  }
}
