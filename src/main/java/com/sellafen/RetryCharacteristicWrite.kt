/*
 * Retries a characteristic write after a growing delay. The retry is dropped if the operation is
 * no longer active for the device. The operation fails on a SecurityException, or when
 * startCharacteristicWriteWithRetry still refuses to dispatch.
 */
package com.sellafen

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.delay

internal suspend fun HybridSellaFen.retryCharacteristicWrite(
  attempt: Int,
  deviceId: String,
  operation: HybridSellaFen.QueuedGattOperation,
  kind: String,
  key: String,
  gatt: BluetoothGatt,
  characteristic: BluetoothGattCharacteristic,
  data: ByteArray,
  writeTypeValue: Int,
  onDispatchAccepted: () -> Unit,
) {
  // Back off 5 ms per attempt, capped at 50 ms.
  delay((5L * (attempt + 1)).coerceAtMost(50L))

  // The lock makes the active-operation check and the dispatch one step against other code
  // synchronized on this instance.
  synchronized(this@retryCharacteristicWrite) {
    // A different or missing active operation means this retry is stale, so nothing is dispatched.
    if (activeGattOperations[deviceId] !== operation) return

    val nextAttempt = attempt + 1
    val dispatchAccepted = try {
      startCharacteristicWriteWithRetry(
        deviceId,
        kind,
        key,
        gatt,
        characteristic,
        data,
        writeTypeValue,
        nextAttempt,
        onDispatchAccepted,
      )
    } catch (error: SecurityException) {
      failActiveGattOperation(deviceId, operation, error)
      return
    }

    // A false result ends the operation, and the error reports nextAttempt as the retry count.
    if (!dispatchAccepted) {
      failActiveGattOperation(
        deviceId,
        operation,
        IllegalStateException("$kind for $key failed: GATT stayed busy after $nextAttempt retries"),
      )
    }
  }
}
