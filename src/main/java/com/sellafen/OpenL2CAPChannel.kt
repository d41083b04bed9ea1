/*
 * Opens a client L2CAP connection-oriented channel to a remote device on the given PSM, connects
 * it, registers the socket with the module and resolves the promise with the resulting channel.
 * Permission and I/O failures from creating, connecting or registering the socket reject the
 * promise instead of escaping invoke.
 */
package com.sellafen

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.sellafen.L2CAPChannel
import java.io.IOException

internal class OpenL2CAPChannel(
    private val encryptionRequired: Boolean?,
    private val device: BluetoothDevice,
    private val psm: Double,
    private val bluetooth: HybridSellaFen,
    private val promise: Promise<L2CAPChannel>
) {
    operator fun invoke() {
        try {
            // Only an explicit false picks the insecure channel; null uses the encrypted one.
            val socket: BluetoothSocket = if (encryptionRequired == false) {
                // A fractional psm is truncated by toInt(), so 129.7 becomes 129.
                device.createInsecureL2capChannel(psm.toInt())
            } else {
                device.createL2capChannel(psm.toInt())
            }

            // Blocks until connected; a failed connect closes the socket, and an IOException rejects
            // the promise.
            bluetooth.connectOrClose(socket)
            // Registration is reached only after connectOrClose returns, so only connected sockets
            // ever get a channel.
            val channel = bluetooth.registerL2CAPSocket(socket, psm.toInt(), device.address)
            promise.resolve(channel)
        } catch (e: SecurityException) {
            promise.reject(e)
        } catch (e: IOException) {
            promise.reject(e)
        }
    }
}
