/*
 * Server events arrive here and are answered directly through bluetooth.gattServer. In MANUAL
 * mode, reads, characteristic writes and execute-writes are instead held through
 * holdPeripheralRequest and announced as events carrying the held id. Shared state lives on the
 * HybridSellaFen instance: subscribedCentrals per characteristic, preparedWrites keyed by device
 * address, and the request options checked on each request. Client-configuration descriptor writes
 * update subscriptions in every mode, and a disconnect clears that central's subscriptions and
 * prepared writes.
 */
package com.sellafen

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.jalderix.nitro.sellafen.PeripheralRequestMode
import java.util.concurrent.ConcurrentHashMap

/**
 * GATT server callback of setServices: reports centrals, answers requests from the served values
 * (AUTOMATIC mode) or hands them to JavaScript (MANUAL mode), and records which centrals subscribed.
 */
class ServicesGattServerCallback(private val bluetooth: HybridSellaFen) : BluetoothGattServerCallback() {
  /**
   * This is re-read on every request, so a mode change applies to the next request without
   * rebuilding the callback.
   */
  private val manual: Boolean
    get() = bluetooth.peripheralRequestOptions?.mode == PeripheralRequestMode.MANUAL

  override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      bluetooth.eventEmitter.emit("centralConnected", mapOf("deviceId" to device.address))
    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
      // The device is removed from every characteristic's subscriber set and its prepared writes
      // are dropped, so a reconnect starts with neither.
      bluetooth.subscribedCentrals.values.forEach { it.remove(device) }
      bluetooth.preparedWrites.remove(device.address)
      bluetooth.eventEmitter.emit("centralDisconnected", mapOf("deviceId" to device.address))
    }
  }

  override fun onServiceAdded(status: Int, service: BluetoothGattService) {
    // status is ignored, so addNextService runs even when this service failed to register.
    bluetooth.addNextService()
  }

  override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
    if (manual) {
      val request = HybridSellaFen.PeripheralRequest(device, requestId, offset, characteristic, null, false, true, false)
      // No response goes to the central here, and the event carries only the id returned by
      // holdPeripheralRequest.
      bluetooth.eventEmitter.emit(
        "peripheralReadRequested",
        requestPayload(bluetooth.holdPeripheralRequest(request), device, characteristic) + ("offset" to offset),
      )
      return
    }
    // AUTOMATIC mode answers from the characteristic's stored value, starting at offset.
    respondWithValue(device, requestId, offset, characteristic.value)
  }

  override fun onCharacteristicWriteRequest(
    device: BluetoothDevice,
    requestId: Int,
    characteristic: BluetoothGattCharacteristic,
    preparedWrite: Boolean,
    responseNeeded: Boolean,
    offset: Int,
    value: ByteArray,
  ) {
    if (manual) {
      val request = HybridSellaFen.PeripheralRequest(device, requestId, offset, characteristic, value, preparedWrite, responseNeeded, false)
      bluetooth.eventEmitter.emit(
        "peripheralWriteRequested",
        requestPayload(bluetooth.holdPeripheralRequest(request), device, characteristic) + mapOf(
          "offset" to offset,
          "value" to toHexString(value),
          "preparedWrite" to preparedWrite,
          "responseNeeded" to responseNeeded,
        ),
      )
      return
    }
    // applyWrite receives the preparedWrite flag. The success response then echoes the received
    // offset and value.
    bluetooth.applyWrite(device, characteristic, offset, value, preparedWrite)
    if (responseNeeded) bluetooth.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
  }

  override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
    // Descriptor reads are answered automatically even in MANUAL mode.
    respondWithValue(device, requestId, offset, descriptor.value)
  }

  override fun onDescriptorWriteRequest(
    device: BluetoothDevice,
    requestId: Int,
    descriptor: BluetoothGattDescriptor,
    preparedWrite: Boolean,
    responseNeeded: Boolean,
    offset: Int,
    value: ByteArray,
  ) {
    // This runs in both modes. DISABLE_NOTIFICATION_VALUE removes the central, and any other value
    // adds it.
    if (descriptor.uuid == HybridSellaFen.CLIENT_CONFIGURATION_UUID) {
      // getOrPut creates a concurrent set the first time a characteristic is subscribed.
      val centrals = bluetooth.subscribedCentrals.getOrPut(descriptor.characteristic) { ConcurrentHashMap.newKeySet() }
      if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) centrals.remove(device) else centrals.add(device)
    }
    // The value is stored on the shared descriptor, so later reads by any central return the last
    // value written.
    descriptor.value = value
    if (responseNeeded) bluetooth.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
  }

  override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
    if (manual) {
      // Execute-write requests are held with offset 0 and no characteristic or value.
      val request = HybridSellaFen.PeripheralRequest(device, requestId, 0, null, null, false, true, execute)
      bluetooth.eventEmitter.emit(
        "peripheralExecuteWriteRequested",
        mapOf("requestId" to bluetooth.holdPeripheralRequest(request), "deviceId" to device.address, "execute" to execute),
      )
      return
    }
    bluetooth.executePreparedWrites(device, execute)
    // Success is reported after executePreparedWrites, whatever execute was.
    bluetooth.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
  }

  /**
   * These are the common fields of the read and write request events. The callers append offset
   * and value details.
   */
  private fun requestPayload(requestId: String, device: BluetoothDevice, characteristic: BluetoothGattCharacteristic): Map<String, Any?> =
    mapOf(
      "requestId" to requestId,
      "deviceId" to device.address,
      "serviceUUID" to characteristic.service.uuid.toString(),
      "characteristicUUID" to characteristic.uuid.toString(),
    )

  private fun respondWithValue(device: BluetoothDevice, requestId: Int, offset: Int, value: ByteArray?) {
    val data = value ?: ByteArray(0)
    // A null value counts as empty. For a 5-byte value, offset 5 returns an empty array and offset
    // 6 gets GATT_INVALID_OFFSET.
    if (offset > data.size) {
      bluetooth.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
    } else {
      bluetooth.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, data.copyOfRange(offset, data.size))
    }
  }
}
