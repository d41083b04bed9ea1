/*
 * Holds twenty optional advertising values (numbers, strings, and arrays of strings or entry
 * objects) as read-only properties of a data class. Instances come from the constructor or from a
 * static factory that native code can call. Equality and hashing are rewritten so that arrays
 * count by their contents, so two separately built instances with the same values compare equal
 * and hash alike.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Every property is nullable, so a missing value is null rather than a default. Without the
 * overrides below, the generated equals would compare the array properties by reference.
 */
data class AdvertisingDataTypes(
  val flags: Double?,
  val incompleteServiceUUIDs16: Array<String>?,
  val completeServiceUUIDs16: Array<String>?,
  val incompleteServiceUUIDs32: Array<String>?,
  val completeServiceUUIDs32: Array<String>?,
  val incompleteServiceUUIDs128: Array<String>?,
  val completeServiceUUIDs128: Array<String>?,
  val shortenedLocalName: String?,
  val completeLocalName: String?,
  val txPowerLevel: Double?,
  val serviceSolicitationUUIDs16: Array<String>?,
  val serviceSolicitationUUIDs128: Array<String>?,
  val serviceData16: Array<ServiceDataEntry>?,
  val serviceData32: Array<ServiceDataEntry>?,
  val serviceData128: Array<ServiceDataEntry>?,
  val appearance: Double?,
  val serviceSolicitationUUIDs32: Array<String>?,
  val manufacturerData: String?,
  val manufacturerCompanyId: Double?,
  val manufacturerDataEntries: Array<ManufacturerDataEntry>?
) {
  // Arrays are compared by content rather than by reference
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The type check also rejects null and any unrelated type. Data classes are final, so no
    // subclass can make this comparison one-sided.
    if (other !is AdvertisingDataTypes) return false
    // deepEquals treats two nulls as equal and null against non-null as unequal, and it compares
    // arrays element by element. Boxed Doubles follow Double.equals, so NaN equals NaN but 0.0
    // differs from -0.0. For example, two instances whose only set property is completeLocalName,
    // built from separate but identical String arrays in incompleteServiceUUIDs16, are equal.
    return Objects.deepEquals(flags, other.flags) &&
      Objects.deepEquals(incompleteServiceUUIDs16, other.incompleteServiceUUIDs16) &&
      Objects.deepEquals(completeServiceUUIDs16, other.completeServiceUUIDs16) &&
      Objects.deepEquals(incompleteServiceUUIDs32, other.incompleteServiceUUIDs32) &&
      Objects.deepEquals(completeServiceUUIDs32, other.completeServiceUUIDs32) &&
      Objects.deepEquals(incompleteServiceUUIDs128, other.incompleteServiceUUIDs128) &&
      Objects.deepEquals(completeServiceUUIDs128, other.completeServiceUUIDs128) &&
      Objects.deepEquals(shortenedLocalName, other.shortenedLocalName) &&
      Objects.deepEquals(completeLocalName, other.completeLocalName) &&
      Objects.deepEquals(txPowerLevel, other.txPowerLevel) &&
      Objects.deepEquals(serviceSolicitationUUIDs16, other.serviceSolicitationUUIDs16) &&
      Objects.deepEquals(serviceSolicitationUUIDs128, other.serviceSolicitationUUIDs128) &&
      Objects.deepEquals(serviceData16, other.serviceData16) &&
      Objects.deepEquals(serviceData32, other.serviceData32) &&
      Objects.deepEquals(serviceData128, other.serviceData128) &&
      Objects.deepEquals(appearance, other.appearance) &&
      Objects.deepEquals(serviceSolicitationUUIDs32, other.serviceSolicitationUUIDs32) &&
      Objects.deepEquals(manufacturerData, other.manufacturerData) &&
      Objects.deepEquals(manufacturerCompanyId, other.manufacturerCompanyId) &&
      Objects.deepEquals(manufacturerDataEntries, other.manufacturerDataEntries)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode hashes array properties by content, so it matches the deepEquals rule
    // above. If any property is added, it must be added both here and in equals, or hash-based
    // collections will misbehave.
    return arrayOf<Any?>(flags, incompleteServiceUUIDs16, completeServiceUUIDs16, incompleteServiceUUIDs32, completeServiceUUIDs32, incompleteServiceUUIDs128, completeServiceUUIDs128, shortenedLocalName, completeLocalName, txPowerLevel, serviceSolicitationUUIDs16, serviceSolicitationUUIDs128, serviceData16, serviceData32, serviceData128, appearance, serviceSolicitationUUIDs32, manufacturerData, manufacturerCompanyId, manufacturerDataEntries).contentDeepHashCode()
  }

  companion object {
    // Invoked from native code
    @DoNotStrip
    @Keep
    @JvmStatic
    private fun fromCpp(flags: Double?, incompleteServiceUUIDs16: Array<String>?, completeServiceUUIDs16: Array<String>?, incompleteServiceUUIDs32: Array<String>?, completeServiceUUIDs32: Array<String>?, incompleteServiceUUIDs128: Array<String>?, completeServiceUUIDs128: Array<String>?, shortenedLocalName: String?, completeLocalName: String?, txPowerLevel: Double?, serviceSolicitationUUIDs16: Array<String>?, serviceSolicitationUUIDs128: Array<String>?, serviceData16: Array<ServiceDataEntry>?, serviceData32: Array<ServiceDataEntry>?, serviceData128: Array<ServiceDataEntry>?, appearance: Double?, serviceSolicitationUUIDs32: Array<String>?, manufacturerData: String?, manufacturerCompanyId: Double?, manufacturerDataEntries: Array<ManufacturerDataEntry>?): AdvertisingDataTypes {
      // Arguments pass positionally in constructor order. Many parameters share a type, such as
      // Array<String>?, so swapping two of them would still compile and silently mix up fields.
      return AdvertisingDataTypes(flags, incompleteServiceUUIDs16, completeServiceUUIDs16, incompleteServiceUUIDs32, completeServiceUUIDs32, incompleteServiceUUIDs128, completeServiceUUIDs128, shortenedLocalName, completeLocalName, txPowerLevel, serviceSolicitationUUIDs16, serviceSolicitationUUIDs128, serviceData16, serviceData32, serviceData128, appearance, serviceSolicitationUUIDs32, manufacturerData, manufacturerCompanyId, manufacturerDataEntries)
    }
  }
}
