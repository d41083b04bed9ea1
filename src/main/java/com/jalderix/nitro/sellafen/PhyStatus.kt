/*
 * Holds a transmit and a receive BluetoothPhy as one immutable value, with hand-written equality
 * and hashing over both fields and a static factory that callers outside Kotlin use to build it.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

data class PhyStatus(
  val txPhy: BluetoothPhy,
  val rxPhy: BluetoothPhy
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PhyStatus) return false
    return Objects.deepEquals(txPhy, other.txPhy) && Objects.deepEquals(rxPhy, other.rxPhy)
  }

  override fun hashCode(): Int {
    // Hashes exactly the two fields that equals compares, so equal instances always share a hash
    // code.
    return arrayOf<Any?>(txPhy, rxPhy).contentDeepHashCode()
  }

  companion object {
    /** Called from native code. */
    @JvmStatic
    @Keep
    @DoNotStrip
    @Suppress("unused")
    private fun fromCpp(txPhy: BluetoothPhy, rxPhy: BluetoothPhy): PhyStatus {
      return PhyStatus(txPhy, rxPhy)
    }
  }
}
