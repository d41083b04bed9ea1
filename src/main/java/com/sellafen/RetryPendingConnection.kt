/*
 * Waits for a backoff that grows with the attempt number, then starts a new GATT connection to the
 * failed attempt's device, but only while the same connect promise is still pending, so a promise
 * settled or replaced during the wait gets no retry.
 */
package com.sellafen

import android.bluetooth.BluetoothGatt
import com.jalderix.nitro.core.Promise
import kotlinx.coroutines.delay

internal class RetryPendingConnection(
    private val attempt: Int,
    private val bluetooth: HybridSellaFen,
    private val deviceId: String,
    private val promise: Promise<Unit>,
    private val failedGatt: BluetoothGatt
) {
    suspend operator fun invoke() {
        // The backoff grows linearly: attempt 0 waits 350 ms, and attempt 2 waits 1050 ms.
        delay((attempt + 1) * 350L)
        // Retries only if this exact promise is still pending for the device.
        if (bluetooth.pendingConnections[deviceId] === promise) {
            bluetooth.startGattConnection(deviceId, failedGatt.device)
        }
    }
}
