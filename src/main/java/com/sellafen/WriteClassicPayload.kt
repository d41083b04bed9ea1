/*
 * Writes and flushes a payload on a classic socket and resolves the promise. On an I/O error it
 * rejects the promise and then closes the socket, emitting a disconnect.
 */
package com.sellafen

import android.bluetooth.BluetoothSocket
import com.jalderix.nitro.core.Promise
import java.io.IOException

internal fun HybridSellaFen.writeClassicPayload(
  socket: BluetoothSocket,
  payload: ByteArray,
  promise: Promise<Unit>,
  deviceId: String,
) {
  try {
    socket.outputStream.write(payload)
    socket.outputStream.flush()
    promise.resolve(Unit)
  } catch (error: IOException) {
    promise.reject(error)
    closeClassicSocket(deviceId, emitDisconnected = true)
  }
}
