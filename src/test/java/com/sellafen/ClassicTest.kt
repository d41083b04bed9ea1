/*
 * Exercises the module's Bluetooth Classic, L2CAP and bonding features under Robolectric. Each
 * test calls a module method, then plays the remote side by poking the shadow socket, adapter or
 * device. It then checks the events the module emitted, as recorded by ModuleHost. host.event
 * pumps the main looper until an event with that name exists, so checks can follow the triggering
 * call directly. JUnit makes a new instance for each test method, so each test gets its own
 * ModuleHost, adapter shadow and event list.
 */
package com.sellafen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.jalderix.nitro.sellafen.BluetoothDeviceType
import com.jalderix.nitro.sellafen.BondState
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassicTest {
  private val host = ModuleHost()
  private val address = "00:11:22:33:44:88"
  /**
   * The standard Serial Port Profile UUID; classicServerAcceptsUntilStopped stops the server with
   * its short form "1101" although the server map is keyed by this full string.
   */
  private val serial = "00001101-0000-1000-8000-00805f9b34fb"

  /**
   * Returns the list only once exactly count events share the name. The looper is idled before
   * every check, so an unexpected extra event makes the size overshoot and the wait times out.
   */
  private fun received(name: String, count: Int) = waitFor(name) { host.eventsNamed(name).takeIf { it.size == count } }

  @Test
  fun classicClientConnectsExchangesAndDisconnects() {
    host.module.connectClassic(address, serial).await()
    // classicSockets is keyed by device address; the shadow's inputStreamFeeder supplies what the
    // module reads and its outputStreamSink holds what the module writes.
    val socket = shadowOf(host.module.classicSockets.getValue(address))
    assertEquals(address, host.event("classicDeviceConnected")["deviceId"])
    socket.inputStreamFeeder.write(byteArrayOf(1, 2))
    // Payloads travel as lowercase hex, so bytes 1 and 2 arrive as "0102".
    assertEquals("0102", host.event("classicDataReceived")["value"])
    host.module.writeClassic(address, "0a0b").await()
    // The hex string "0a0b" must reach the socket as the two bytes 10 and 11, in order.
    assertEquals(listOf(10, 11), listOf(socket.outputStreamSink.read(), socket.outputStreamSink.read()))
    host.module.disconnectClassic(address)
    assertEquals(address, host.event("classicDeviceDisconnected")["deviceId"])
    // Once disconnected, the address has no socket, so a later write rejects instead of reopening
    // a connection.
    assertEquals("No classic connection to $address", host.module.writeClassic(address, "00").awaitError().message)
  }

  @Test
  fun aFailedWriteClosesTheSocketAndReportsIt() {
    host.module.connectClassic(address, serial).await()
    // Closing the sink's end of the pipe makes the module's next write fail, which the test
    // expects to surface as IOException.
    shadowOf(host.module.classicSockets.getValue(address)).outputStreamSink.close()
    assertTrue(host.module.writeClassic(address, "01").awaitError() is IOException)
    assertEquals(address, host.event("classicDeviceDisconnected")["deviceId"])
    // A failed write must both emit the disconnect event and drop the socket from the map.
    assertFalse(host.module.classicSockets.containsKey(address))
  }

  @Test
  fun classicDiscoveryReportsFoundDevices() {
    host.module.startClassicScan()
    assertTrue(host.adapter.isDiscovering)
    val device = host.adapter.getRemoteDevice(address)
    shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL)
    val found = Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
      .putExtra(BluetoothDevice.EXTRA_NAME, "Speaker").putExtra(BluetoothDevice.EXTRA_RSSI, (-61).toShort())
    host.context.sendBroadcast(found)
    assertEquals(mapOf("deviceId" to address, "name" to "Speaker", "rssi" to -61.0, "type" to "dual"), host.event("classicDeviceDiscovered"))
    host.module.stopClassicScan()
    assertFalse(host.adapter.isDiscovering)
    host.context.sendBroadcast(found)
    // The second broadcast after stopClassicScan must add no event, so the count stays at 1.
    received("classicDeviceDiscovered", 1)
  }

  @Test
  fun classicServerAcceptsUntilStopped() {
    host.module.startClassicServer(serial, "Serial").await()
    val server = host.module.classicServerSockets.getValue(serial)
    // deviceConnected queues an incoming socket that the server's accept returns, standing in for
    // a remote device connecting.
    val incoming = shadowOf(server).deviceConnected(host.adapter.getRemoteDevice(address))
    assertEquals(address, host.event("classicDeviceConnected")["deviceId"])
    shadowOf(incoming).inputStreamFeeder.write(byteArrayOf(5))
    assertEquals("05", host.event("classicDataReceived")["value"])
    host.module.stopClassicServer("1101")
    assertTrue(host.module.classicServerSockets.isEmpty())
    // After stopping, the closed server socket throws on accept.
    assertThrows(IOException::class.java) { server.accept() }
  }

  @Test
  fun l2capChannelsArePublishedOpenedAndReadInParts() {
    val published = host.module.publishL2CAPChannel(null).await()
    assertEquals(published.id, host.event("l2capChannelPublished")["channelId"])
    val psm = published.psm.toInt()
    // Published channels are keyed by PSM as an Int, while the module's API passes the PSM as a
    // Double.
    val accepted = shadowOf(host.module.l2capServerSockets.getValue(psm)).deviceConnected(host.adapter.getRemoteDevice(address))
    val opened = host.event("l2capChannelOpened")
    shadowOf(accepted).inputStreamFeeder.write(ByteArray(5000) { 7 })
    // 5000 bytes become 10000 hex characters in total; summing the lengths lets the wait end
    // however the module splits the reads.
    val parts = waitFor("both parts") { host.eventsNamed("l2capDataReceived").takeIf { it.sumOf { part -> (part["value"] as String).length } == 10000 } }
    // More than one part proves the data was read in chunks, all tagged with the opened channel's
    // id.
    assertTrue(parts.size > 1 && parts.all { it["channelId"] == opened["channelId"] })
    host.module.unpublishL2CAPChannel(published.psm)
    assertFalse(host.module.l2capServerSockets.containsKey(psm))

    val channel = host.module.openL2CAPChannel(address, 129.0, false).await()
    host.module.sendL2CAPData(channel.id, "ff").await()
    assertEquals(0xff, shadowOf(host.module.l2capSockets.getValue(channel.id)).outputStreamSink.read())
    host.module.closeL2CAPChannel(channel.id)
    assertEquals(channel.id, host.event("l2capChannelClosed")["channelId"])
    // Closing an id that is already closed throws synchronously rather than being ignored.
    assertThrows(IllegalArgumentException::class.java) { host.module.closeL2CAPChannel(channel.id) }
  }

  @Test
  fun bondsAreListedSortedAndChanged() {
    val first = host.adapter.getRemoteDevice("00:00:00:00:00:01").also { shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_LE) }
    val second = host.adapter.getRemoteDevice(address)
    // The set lists the devices out of address order on purpose.
    shadowOf(host.adapter).setBondedDevices(linkedSetOf(second, first))
    val bonded = host.module.getBondedDevices().await()
    // The result is expected sorted by address, so 00:00:00:00:00:01 comes first; the second
    // device has no type set and maps to UNKNOWN.
    assertEquals(listOf(first.address to BluetoothDeviceType.LE, address to BluetoothDeviceType.UNKNOWN), bonded.map { it.id to it.type })

    shadowOf(second).setCreatedBond(false)
    // With the shadow's createBond returning false, the promise rejects with this message.
    assertEquals("Bonding with $address could not be started", host.module.createBond(address).awaitError().message)
    shadowOf(second).setBondState(BluetoothDevice.BOND_BONDED)
    assertEquals(BondState.BONDED, host.module.getBondState(address).await())
    shadowOf(second).setCreatedBond(true)
    assertEquals(BondState.NONE, host.module.removeBond(address).await())
    host.context.sendBroadcast(
      Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, second)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING),
    )
    // Platform bond-state constants become lowercase names in the event.
    assertEquals(mapOf("deviceId" to address, "state" to "bonded", "previousState" to "bonding"), host.event("bondStateChanged"))
  }
}
