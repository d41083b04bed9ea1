/*
 * Opens a listening L2CAP server socket on the local adapter, stores it in the module under its
 * system-assigned PSM, starts a background accept loop on the module's scope, and reports the
 * published channel by event and by the promise. A SecurityException or IOException while
 * listening rejects the promise, and in that case nothing is stored or emitted.
 */
package com.sellafen

import android.bluetooth.BluetoothAdapter
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.sellafen.L2CAPChannel
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PublishL2CAPChannel(
    private val encryptionRequired: Boolean?,
    private val adapter: BluetoothAdapter,
    private val bluetooth: HybridSellaFen,
    private val promise: Promise<L2CAPChannel>
) {
    operator fun invoke() {
        try {
            // As with opening a channel, only false selects insecure, and null stays encrypted.
            val serverSocket = if (encryptionRequired == false) {
                adapter.listenUsingInsecureL2capChannel()
            } else {
                adapter.listenUsingL2capChannel()
            }

            // The system assigns the PSM; it keys both maps and the channel id.
            val psm = serverSocket.psm
            bluetooth.l2capServerSockets[psm] = serverSocket
            // Cancels any earlier accept loop for this PSM, so only one loop runs per server
            // socket.
            bluetooth.l2capAcceptJobs[psm]?.cancel()
            // The loop runs on the IO dispatcher rather than on the caller's thread, and its Job
            // is stored so that a later publish on the same PSM cancels it.
            bluetooth.l2capAcceptJobs[psm] = bluetooth.bluetoothScope.launch(Dispatchers.IO) {
                bluetooth.acceptL2CAPConnections(psm, serverSocket)
            }

            // Server channels use the id "server:<psm>", for example "server:129".
            val channel = L2CAPChannel("server:$psm", psm.toDouble(), null)
            bluetooth.eventEmitter.emit("l2capChannelPublished", mapOf("channelId" to channel.id, "psm" to channel.psm.toDouble()))
            promise.resolve(channel)
        } catch (e: SecurityException) {
            promise.reject(e)
        } catch (e: IOException) {
            promise.reject(e)
        }
    }
}
