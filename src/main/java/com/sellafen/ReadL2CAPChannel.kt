/*
 * Blocks on the L2CAP socket and emits each chunk as a hex l2capDataReceived event tagged with the
 * channel's psm and deviceId. This continues until end of stream or an I/O error. The channel is
 * then closed with notification only if this socket is still registered under channelId.
 */
package com.sellafen

import android.bluetooth.BluetoothSocket
import android.util.Log
import com.jalderix.nitro.sellafen.L2CAPChannel
import java.io.IOException

internal fun HybridSellaFen.readL2CAPChannel(
  socket: BluetoothSocket,
  channelId: String,
  channelData: L2CAPChannel,
) {
  val buffer = ByteArray(4096)
  try {
    while (true) {
      val bytesRead = socket.inputStream.read(buffer)
      if (bytesRead < 0) break
      if (bytesRead > 0) {
        // Trim to bytesRead, because the 4096-byte buffer is shared across reads.
        val payload = buffer.copyOf(bytesRead)
        eventEmitter.emit(
          "l2capDataReceived",
          mapOf(
            "channelId" to channelId,
            "psm" to channelData.psm.toDouble(),
            "deviceId" to channelData.deviceId,
            "value" to toHexString(payload),
          ),
        )
      }
    }
  } catch (error: IOException) {
    if (l2capSockets[channelId] === socket) {
      Log.w("HybridSellaFen", "L2CAP channel $channelId closed", error)
    }
  } finally {
    // A socket replaced or removed from l2capSockets is left for its new owner.
    if (l2capSockets[channelId] === socket) {
      closeL2CAPChannelInternal(channelId, notify = true)
    }
  }
}
