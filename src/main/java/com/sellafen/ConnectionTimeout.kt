/*
 * Waits timeoutMs, then clears the pending records for deviceId. If a connection promise is still
 * waiting, it disconnects and closes that device's GATT and rejects the promise.
 */
package com.sellafen

import kotlinx.coroutines.delay

internal suspend fun HybridSellaFen.connectionTimeout(timeoutMs: Long, deviceId: String) {
  delay(timeoutMs)
  pendingConnectionTimeouts.remove(deviceId)
  pendingConnectionAttempts.remove(deviceId)

  // With no waiting promise the routine stops here, and no GATT is touched.
  val promise = pendingConnections.remove(deviceId) ?: return
  (pendingConnectionGatts.remove(deviceId) ?: connectedDevices.remove(deviceId))?.let { gatt ->
    gatt.disconnect()
    gatt.close()
  }
  promise.reject(IllegalStateException("Connection timed out for $deviceId"))
}
