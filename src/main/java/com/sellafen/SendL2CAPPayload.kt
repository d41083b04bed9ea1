/*
 * Writes and flushes a payload on an L2CAP socket and resolves the promise. On an I/O error it
 * rejects the promise and then closes the channel with notification.
 */
package com.sellafen

import android.bluetooth.BluetoothSocket
import com.jalderix.nitro.core.Promise
import java.io.IOException

internal fun HybridSellaFen.sendL2CAPPayload(
  socket: BluetoothSocket,
  payload: ByteArray,
  promise: Promise<Unit>,
  channelId: String,
) {
  try {
    socket.outputStream.write(payload)
    socket.outputStream.flush()
    promise.resolve(Unit)
  } catch (error: IOException) {
    promise.reject(error)
    closeL2CAPChannelInternal(channelId, notify = true)
  }
}
