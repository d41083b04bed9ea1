/*
 * Snapshot of one device's GATT operation queue: the device id, the active operation and its
 * target if there is one, the queued count, and the active duration in ms. The numbers are
 * Doubles, so three queued operations arrive as 3.0. fromCpp only forwards its arguments to the
 * constructor.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

data class GATTQueueDiagnostic(
  val deviceId: String,
  val activeOperation: String?,
  val activeTarget: String?,
  val queuedOperations: Double,
  val activeDurationMs: Double?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GATTQueueDiagnostic) return false
    return Objects.deepEquals(deviceId, other.deviceId) &&
      Objects.deepEquals(activeOperation, other.activeOperation) &&
      Objects.deepEquals(activeTarget, other.activeTarget) &&
      Objects.deepEquals(queuedOperations, other.queuedOperations) &&
      Objects.deepEquals(activeDurationMs, other.activeDurationMs)
  }

  override fun hashCode(): Int {
    // Hashes the same fields in the same order that equals checks them.
    return arrayOf<Any?>(deviceId, activeOperation, activeTarget, queuedOperations, activeDurationMs).contentDeepHashCode()
  }

  @DoNotStrip
  @Keep
  @Suppress("unused")
  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(deviceId: String, activeOperation: String?, activeTarget: String?, queuedOperations: Double, activeDurationMs: Double?): GATTQueueDiagnostic {
      return GATTQueueDiagnostic(deviceId, activeOperation, activeTarget, queuedOperations, activeDurationMs)
    }
  }
}
