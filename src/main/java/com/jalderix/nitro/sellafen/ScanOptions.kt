/*
 * Bundles scan filters and settings into one value in which any of its fifteen fields may be null.
 * Equality and hashing are written by hand so that the serviceUUIDs array is compared by content.
 * A static factory takes the same fifteen arguments in the same order to build instances for
 * callers outside Kotlin.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class ScanOptions(
  val serviceUUIDs: Array<String>?,
  val allowDuplicates: Boolean?,
  val scanMode: ScanMode?,
  val rssiThreshold: Double?,
  val namePrefix: String?,
  val deviceName: String?,
  val deviceAddress: String?,
  val manufacturerId: Double?,
  val manufacturerData: String?,
  val manufacturerDataMask: String?,
  val reportDelayMs: Double?,
  val callbackType: ScanCallbackType?,
  val matchMode: ScanMatchMode?,
  val legacy: Boolean?,
  val phy: ScanPhy?
) {
  /**
   * A data class's generated equals would compare serviceUUIDs by reference. Objects.deepEquals
   * compares arrays element by element and uses equals for the other fields. Two options built
   * from separate arrayOf("x") arrays are therefore equal, and two nulls match. Doubles compare as
   * boxed values, so NaN equals NaN but 0.0 differs from -0.0.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ScanOptions) return false
    return Objects.deepEquals(serviceUUIDs, other.serviceUUIDs)
      && Objects.deepEquals(allowDuplicates, other.allowDuplicates)
      && Objects.deepEquals(scanMode, other.scanMode)
      && Objects.deepEquals(rssiThreshold, other.rssiThreshold)
      && Objects.deepEquals(namePrefix, other.namePrefix)
      && Objects.deepEquals(deviceName, other.deviceName)
      && Objects.deepEquals(deviceAddress, other.deviceAddress)
      && Objects.deepEquals(manufacturerId, other.manufacturerId)
      && Objects.deepEquals(manufacturerData, other.manufacturerData)
      && Objects.deepEquals(manufacturerDataMask, other.manufacturerDataMask)
      && Objects.deepEquals(reportDelayMs, other.reportDelayMs)
      && Objects.deepEquals(callbackType, other.callbackType)
      && Objects.deepEquals(matchMode, other.matchMode)
      && Objects.deepEquals(legacy, other.legacy)
      && Objects.deepEquals(phy, other.phy)
  }

  /**
   * contentDeepHashCode hashes the array's elements rather than its identity, which keeps hashCode
   * consistent with equals. It must cover the same fields that equals checks.
   */
  override fun hashCode(): Int {
    return arrayOf<Any?>(serviceUUIDs, allowDuplicates, scanMode, rssiThreshold, namePrefix, deviceName, deviceAddress, manufacturerId, manufacturerData, manufacturerDataMask, reportDelayMs, callbackType, matchMode, legacy, phy).contentDeepHashCode()
  }

  companion object {
    /** Called from native code. */
    @JvmStatic
    @Keep
    @DoNotStrip
    @Suppress("unused")
    private fun fromCpp(serviceUUIDs: Array<String>?, allowDuplicates: Boolean?, scanMode: ScanMode?, rssiThreshold: Double?, namePrefix: String?, deviceName: String?, deviceAddress: String?, manufacturerId: Double?, manufacturerData: String?, manufacturerDataMask: String?, reportDelayMs: Double?, callbackType: ScanCallbackType?, matchMode: ScanMatchMode?, legacy: Boolean?, phy: ScanPhy?): ScanOptions {
      // Arguments pass straight through by position, so this parameter order must stay identical
      // to the constructor's.
      return ScanOptions(serviceUUIDs, allowDuplicates, scanMode, rssiThreshold, namePrefix, deviceName, deviceAddress, manufacturerId, manufacturerData, manufacturerDataMask, reportDelayMs, callbackType, matchMode, legacy, phy)
    }
  }
}
