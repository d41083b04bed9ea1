/*
 * Finishes an accepted GATT cache refresh: after the pause it completes exactly that queued
 * operation with a null value, and the call is ignored if the operation already ended.
 */
package com.sellafen

import kotlinx.coroutines.delay

internal class CompleteGattCacheRefresh(
    private val bluetooth: HybridSellaFen,
    private val deviceId: String,
    private val operation: HybridSellaFen.QueuedGattOperation
) {
    suspend operator fun invoke() {
        // Completes this specific queued operation only after a fixed 300 ms wait.
        delay(300)
        bluetooth.completeSpecificGattOperation(deviceId, operation)
    }
}
