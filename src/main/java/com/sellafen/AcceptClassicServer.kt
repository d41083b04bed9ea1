/*
 * Hands the server socket and its key to acceptClassicConnections.
 */
package com.sellafen

import android.bluetooth.BluetoothServerSocket

internal fun HybridSellaFen.acceptClassicServer(key: String, socket: BluetoothServerSocket) {
  acceptClassicConnections(key, socket)
}
