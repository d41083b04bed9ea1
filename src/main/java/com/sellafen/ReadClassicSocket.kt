/*
 * Blocks on the classic socket and emits each chunk as a hex classicDataReceived event until end
 * of stream or an I/O error. It then closes the socket through closeClassicSocket only if it is
 * still the one registered for deviceId.
 */
package com.sellafen

import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException

internal fun HybridSellaFen.readClassicSocket(socket: BluetoothSocket, deviceId: String) {
  val buffer = ByteArray(4096)
  try {
    while (true) {
      val bytesRead = socket.inputStream.read(buffer)
      if (bytesRead < 0) break
      if (bytesRead > 0) {
        // Copy only the bytes read, because the buffer is reused on every loop.
        val payload = buffer.copyOf(bytesRead)
        eventEmitter.emit(
          "classicDataReceived",
          mapOf(
            "deviceId" to deviceId,
            "value" to toHexString(payload),
          ),
        )
      }
    }
  } catch (error: IOException) {
    // The identity check means a socket no longer registered for deviceId is neither logged nor
    // closed here.
    if (classicSockets[deviceId] === socket) {
      Log.w("HybridSellaFen", "Classic Bluetooth socket for $deviceId closed", error)
    }
  } finally {
    if (classicSockets[deviceId] === socket) {
      closeClassicSocket(deviceId, emitDisconnected = true)
    }
  }
}
