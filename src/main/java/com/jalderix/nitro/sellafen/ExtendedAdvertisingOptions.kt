/*
 * Bundles optional settings for extended advertising: UUIDs, name, manufacturer data, flags,
 * interval, power and PHY choices. Each field is nullable, and null means unset. equals and
 * hashCode walk all sixteen fields in the same order, and the two array fields are handled by
 * content. Instances come from the constructor or from the private companion's static fromCpp,
 * which passes its arguments through unchanged.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Extended advertising options.
 */
@DoNotStrip
@Keep
data class ExtendedAdvertisingOptions
/**
 * fromCpp passes its sixteen arguments by position. Several neighbours share a type (six Boolean?
 * flags, three Double? values, two String?, two BluetoothPhy?), so reordering them here without
 * matching fromCpp would still compile but swap values.
 */
@DoNotStrip
@Keep
constructor(
  /**
   * Service UUIDs to include in advertisement.
   */
  val serviceUUIDs: Array<String>?,
  /**
   * Local name to advertise.
   */
  val localName: String?,
  /**
   * Single manufacturer data.
   */
  val manufacturerData: String?,
  /**
   * Manufacturer ID for manufacturerData.
   */
  val manufacturerCompanyId: Double?,
  /**
   * Multiple manufacturer data entries.
   */
  val manufacturerDataEntries: Array<ManufacturerDataEntry>?,
  /**
   * Generic advertising data for additional AD types.
   */
  val advertisingData: AdvertisingDataTypes?,
  /**
   * Whether to advertise as connectable.
   */
  val connectable: Boolean?,
  /**
   * Whether to advertise as scannable.
   */
  val scannable: Boolean?,
  /**
   * Use legacy advertising.
   */
  val legacyMode: Boolean?,
  /**
   * Advertise anonymously.
   */
  val anonymous: Boolean?,
  /**
   * Include TX power.
   */
  val includeTxPower: Boolean?,
  /**
   * Advertising interval.
   */
  val interval: Double?,
  /**
   * TX power level.
   */
  val txPowerLevel: Double?,
  /**
   * Use maximum TX power.
   */
  val maxTxPower: Boolean?,
  /**
   * Primary PHY.
   */
  val primaryPhy: BluetoothPhy?,
  /**
   * Secondary PHY.
   */
  val secondaryPhy: BluetoothPhy?
) {
  // Arrays are compared and hashed by content.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // A null other fails this is-check, so equals(null) returns false.
    if (other !is ExtendedAdvertisingOptions) return false
    // For arrays, deepEquals matches length and then each element, so two separate arrays holding
    // "a","b" are equal while null and an empty array are not. ManufacturerDataEntry elements are
    // compared with their own equals. Non-array fields use equals, so an interval of NaN equals
    // NaN.
    return Objects.deepEquals(serviceUUIDs, other.serviceUUIDs) &&
      Objects.deepEquals(localName, other.localName) &&
      Objects.deepEquals(manufacturerData, other.manufacturerData) &&
      Objects.deepEquals(manufacturerCompanyId, other.manufacturerCompanyId) &&
      Objects.deepEquals(manufacturerDataEntries, other.manufacturerDataEntries) &&
      Objects.deepEquals(advertisingData, other.advertisingData) &&
      Objects.deepEquals(connectable, other.connectable) &&
      Objects.deepEquals(scannable, other.scannable) &&
      Objects.deepEquals(legacyMode, other.legacyMode) &&
      Objects.deepEquals(anonymous, other.anonymous) &&
      Objects.deepEquals(includeTxPower, other.includeTxPower) &&
      Objects.deepEquals(interval, other.interval) &&
      Objects.deepEquals(txPowerLevel, other.txPowerLevel) &&
      Objects.deepEquals(maxTxPower, other.maxTxPower) &&
      Objects.deepEquals(primaryPhy, other.primaryPhy) &&
      Objects.deepEquals(secondaryPhy, other.secondaryPhy)
  }

  override fun hashCode(): Int {
    // contentDeepHashCode descends into the nested arrays, so content-equal arrays hash alike.
    // This list must stay in step with equals, because hashing a field that equals ignores would
    // let equal objects hash differently.
    return arrayOf<Any?>(serviceUUIDs, localName, manufacturerData, manufacturerCompanyId, manufacturerDataEntries, advertisingData, connectable, scannable, legacyMode, anonymous, includeTxPower, interval, txPowerLevel, maxTxPower, primaryPhy, secondaryPhy).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  private companion object {
    @DoNotStrip
    @Keep
    @JvmStatic
    fun fromCpp(serviceUUIDs: Array<String>?, localName: String?, manufacturerData: String?, manufacturerCompanyId: Double?, manufacturerDataEntries: Array<ManufacturerDataEntry>?, advertisingData: AdvertisingDataTypes?, connectable: Boolean?, scannable: Boolean?, legacyMode: Boolean?, anonymous: Boolean?, includeTxPower: Boolean?, interval: Double?, txPowerLevel: Double?, maxTxPower: Boolean?, primaryPhy: BluetoothPhy?, secondaryPhy: BluetoothPhy?): ExtendedAdvertisingOptions {
      return ExtendedAdvertisingOptions(serviceUUIDs, localName, manufacturerData, manufacturerCompanyId, manufacturerDataEntries, advertisingData, connectable, scannable, legacyMode, anonymous, includeTxPower, interval, txPowerLevel, maxTxPower, primaryPhy, secondaryPhy)
    }
  }
}
