/*
 * Holds a platform string and fifteen Bluetooth feature flags, with equality and hashing written
 * out field by field. The companion's fromCpp builds an instance from sixteen positional arguments
 * in constructor order. Because equals and hashCode read the same sixteen fields, equal instances
 * hash alike. A field added to the constructor must also be added to equals, hashCode and fromCpp.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

data class BluetoothCapabilities(
  val platform: String,
  val supportsBleCentral: Boolean,
  val supportsBlePeripheral: Boolean,
  val supportsDescriptors: Boolean,
  val supportsIncludedServices: Boolean,
  val supportsMtu: Boolean,
  val supportsPhy: Boolean,
  val supportsBonding: Boolean,
  val supportsExtendedAdvertising: Boolean,
  val supportsL2cap: Boolean,
  val supportsClassicBluetooth: Boolean,
  val supportsBackgroundBle: Boolean,
  val supportsMultipeerConnectivity: Boolean,
  val supportsChannelSounding: Boolean,
  val supportsLeHighDataThroughputPhy: Boolean,
  val supportsConnectionSubrating: Boolean
) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // A data class is final, so this check admits only BluetoothCapabilities instances, and null
      // fails it and returns false.
      if (other !is BluetoothCapabilities) return false
      // On a String or a boxed Boolean, Objects.deepEquals acts like equals, so platform is
      // compared by content and each flag by value. For example, two instances that differ only in
      // supportsMtu are unequal, and the && chain stops at the first mismatch.
      return java.util.Objects.deepEquals(platform, other.platform) &&
        java.util.Objects.deepEquals(supportsBleCentral, other.supportsBleCentral) &&
        java.util.Objects.deepEquals(supportsBlePeripheral, other.supportsBlePeripheral) &&
        java.util.Objects.deepEquals(supportsDescriptors, other.supportsDescriptors) &&
        java.util.Objects.deepEquals(supportsIncludedServices, other.supportsIncludedServices) &&
        java.util.Objects.deepEquals(supportsMtu, other.supportsMtu) &&
        java.util.Objects.deepEquals(supportsPhy, other.supportsPhy) &&
        java.util.Objects.deepEquals(supportsBonding, other.supportsBonding) &&
        java.util.Objects.deepEquals(supportsExtendedAdvertising, other.supportsExtendedAdvertising) &&
        java.util.Objects.deepEquals(supportsL2cap, other.supportsL2cap) &&
        java.util.Objects.deepEquals(supportsClassicBluetooth, other.supportsClassicBluetooth) &&
        java.util.Objects.deepEquals(supportsBackgroundBle, other.supportsBackgroundBle) &&
        java.util.Objects.deepEquals(supportsMultipeerConnectivity, other.supportsMultipeerConnectivity) &&
        java.util.Objects.deepEquals(supportsChannelSounding, other.supportsChannelSounding) &&
        java.util.Objects.deepEquals(supportsLeHighDataThroughputPhy, other.supportsLeHighDataThroughputPhy) &&
        java.util.Objects.deepEquals(supportsConnectionSubrating, other.supportsConnectionSubrating)
    }

    override fun hashCode(): Int {
      // contentDeepHashCode combines these sixteen values in this order, which stays consistent
      // with equals as long as the same fields are listed.
      return arrayOf<Any?>(
        platform,
        supportsBleCentral,
        supportsBlePeripheral,
        supportsDescriptors,
        supportsIncludedServices,
        supportsMtu,
        supportsPhy,
        supportsBonding,
        supportsExtendedAdvertising,
        supportsL2cap,
        supportsClassicBluetooth,
        supportsBackgroundBle,
        supportsMultipeerConnectivity,
        supportsChannelSounding,
        supportsLeHighDataThroughputPhy,
        supportsConnectionSubrating
      ).contentDeepHashCode()
    }

    @DoNotStrip
    @Keep
    companion object {
      /**
       * It is private, so outside this class it can be reached only reflectively or through JNI;
       * the keep annotations stop a shrinker from removing or renaming it.
       */
      @DoNotStrip
      @Keep
      @JvmStatic
      private fun fromCpp(
          platform: String,
          supportsBleCentral: Boolean,
          supportsBlePeripheral: Boolean,
          supportsDescriptors: Boolean,
          supportsIncludedServices: Boolean,
          supportsMtu: Boolean,
          supportsPhy: Boolean,
          supportsBonding: Boolean,
          supportsExtendedAdvertising: Boolean,
          supportsL2cap: Boolean,
          supportsClassicBluetooth: Boolean,
          supportsBackgroundBle: Boolean,
          supportsMultipeerConnectivity: Boolean,
          supportsChannelSounding: Boolean,
          supportsLeHighDataThroughputPhy: Boolean,
          supportsConnectionSubrating: Boolean
      ): BluetoothCapabilities {
        // Arguments are passed by position, and fifteen are Booleans, so swapping two would still
        // compile and silently mislabel flags; keep this list in constructor order.
        return BluetoothCapabilities(
          platform,
          supportsBleCentral,
          supportsBlePeripheral,
          supportsDescriptors,
          supportsIncludedServices,
          supportsMtu,
          supportsPhy,
          supportsBonding,
          supportsExtendedAdvertising,
          supportsL2cap,
          supportsClassicBluetooth,
          supportsBackgroundBle,
          supportsMultipeerConnectivity,
          supportsChannelSounding,
          supportsLeHighDataThroughputPhy,
          supportsConnectionSubrating
        )
      }
    }
}
