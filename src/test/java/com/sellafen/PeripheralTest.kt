/*
 * Tests the module as a GATT server and advertiser through Robolectric's server and advertiser
 * shadows. serve publishes one service with a read/write/notify characteristic whose value starts
 * as bytes 1, 2, and returns the server's copy of that characteristic. Tests then drive requests
 * through the shadow's callback and check the stored responses, values and emitted events. In
 * manual mode, answers come from JavaScript by request id, or a failure answer is sent once the
 * timeout passes. Advertising tests count the shadow advertiser's active requests to check
 * restarts and stops.
 */
package com.sellafen

import android.bluetooth.BluetoothGattDescriptor
import android.os.ParcelUuid
import com.jalderix.nitro.sellafen.AdvertisingOptions
import com.jalderix.nitro.sellafen.ExtendedAdvertisingOptions
import com.jalderix.nitro.sellafen.GATTCharacteristic
import com.jalderix.nitro.sellafen.GATTCharacteristicPermission
import com.jalderix.nitro.sellafen.GATTService
import com.jalderix.nitro.sellafen.PeripheralRequestMode
import com.jalderix.nitro.sellafen.PeripheralRequestOptions
import com.jalderix.nitro.sellafen.ServiceDataEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeripheralTest {
  private val host = ModuleHost()
  private val central = host.adapter.getRemoteDevice("00:11:22:33:44:77")

  private fun serve(options: PeripheralRequestOptions?) = host.module.run {
    val permissions = arrayOf(GATTCharacteristicPermission.READ, GATTCharacteristicPermission.WRITE)
    setServices(arrayOf(GATTService("180d", arrayOf(GATTCharacteristic("2a37", arrayOf("read", "write", "notify"), permissions, "0102", null)), null)), options)
    // Looks the characteristic up on the live gattServer, so later assertions see the value the
    // module keeps there.
    gattServer!!.getService(parseBleParcelUuid("180d").uuid).getCharacteristic(parseBleParcelUuid("2a37").uuid)
  }

  private val server get() = shadowOf(host.module.gattServer)

  @Test
  fun servedValuesAreAnsweredAutomatically() {
    val characteristic = serve(null)
    // read 0x02 + write 0x08 + notify 0x10 = 0x1a.
    assertEquals(0x1a, characteristic.properties)
    server.notifyConnection(central)
    assertEquals(central.address, host.event("centralConnected")["deviceId"])
    server.gattServerCallback.onCharacteristicReadRequest(central, 1, 1, characteristic)
    // A read at offset 1 of the value 01 02 is answered with the bytes from that offset on: just
    // 2.
    assertArrayEquals(byteArrayOf(2), server.responses.last())
    server.notifyOnCharacteristicWriteRequest(central, 2, characteristic, false, true, 0, byteArrayOf(9))
    // Writing [9] at offset 0 replaces only the first byte, so 01 02 becomes 09 02.
    assertArrayEquals(byteArrayOf(9, 2), characteristic.value)
  }

  @Test
  fun manualRequestsWaitForTheAnswerOrTimeOut() {
    val characteristic = serve(PeripheralRequestOptions(PeripheralRequestMode.MANUAL, 1000.0))
    server.gattServerCallback.onCharacteristicReadRequest(central, 1, 0, characteristic)
    val read = host.event("peripheralReadRequested")
    // In manual mode nothing is answered until JavaScript responds with the request id from the
    // event.
    assertEquals(0, server.responses.size)
    host.module.respondToPeripheralReadRequest(read["requestId"] as String, "aabb", false, null).await()
    assertArrayEquals(byteArrayOf(0xaa.toByte(), 0xbb.toByte()), server.responses.single())

    server.notifyOnCharacteristicWriteRequest(central, 2, characteristic, false, true, 0, byteArrayOf(7))
    val write = host.event("peripheralWriteRequested")
    assertEquals("07", write["value"])
    waitFor("the timeout's failure answer") { server.responses.takeIf { it.size == 2 } }
    // No answer came in time, so the module sent a response with a null value.
    assertNull(server.responses.last())
    // The timed-out write is not applied, so the stored value stays 01 02.
    assertArrayEquals(byteArrayOf(1, 2), characteristic.value)
    val unknown = host.module.respondToPeripheralWriteRequest(write["requestId"] as String, true, null).awaitError()
    // After the timeout, the request id is forgotten and a late answer is rejected.
    assertEquals("Unknown peripheral request ${write["requestId"]}", unknown.message)
  }

  @Test
  fun updatedValuesAreStoredAndSubscribersRecorded() {
    val characteristic = serve(null)
    val configuration = characteristic.getDescriptor(HybridSellaFen.CLIENT_CONFIGURATION_UUID)
    // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor is how a central
    // subscribes; the module records it per characteristic.
    server.gattServerCallback.onDescriptorWriteRequest(central, 1, configuration, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    assertEquals(setOf(central), host.module.subscribedCentrals[characteristic])
    host.module.updateCharacteristicValue("180d", "2a37", "0a0b", null).await()
    assertArrayEquals(byteArrayOf(10, 11), characteristic.value)
    // An unknown characteristic UUID rejects instead of creating one.
    assertTrue(host.module.updateCharacteristicValue("180d", "2a38", "00", false).awaitError() is IllegalArgumentException)
  }

  @Test
  fun advertisingKeepsRestartsAndStops() {
    host.adapter.name = "Pulse"
    host.module.startAdvertising(AdvertisingOptions(arrayOf("180d"), "Pulse", "0102", 76.0, null, null))
    host.event("advertisingStarted")
    val advertiser = shadowOf(host.adapter.bluetoothLeAdvertiser)
    assertEquals(1, advertiser.advertisementRequestCount)
    val advertised = host.module.getAdvertisingData().await()
    // The service UUID keeps its short form when read back; the manufacturer data keeps its hex
    // string.
    assertEquals(listOf("180d", "Pulse", "0102"), listOf(advertised.completeServiceUUIDs16!!.single(), advertised.completeLocalName, advertised.manufacturerData))

    host.module.updateAdvertisingData(advertised.copy(serviceData16 = arrayOf(ServiceDataEntry("180f", "64"))))
    assertEquals("64", host.module.getAdvertisingData().await().serviceData16!!.single().data)
    waitFor("the restarted advertisement") { host.eventsNamed("advertisingStarted").takeIf { it.size == 2 } }
    // The data update emitted a second advertisingStarted, yet only one request is active, so the
    // old advertisement was stopped before the new one started.
    assertEquals(1, advertiser.advertisementRequestCount)
    host.module.stopAdvertising()
    assertEquals(0, advertiser.advertisementRequestCount)
  }

  @Test
  fun aBadUuidIsReportedAsAFailedStart() {
    host.module.startAdvertising(AdvertisingOptions(arrayOf("18-0d"), null, null, null, null, null))
    // A bad UUID is reported through the failure event rather than thrown from startAdvertising.
    assertEquals("Invalid UUID: 18-0d", host.event("advertisingStartFailed")["message"])
    // An eight-digit short form is placed into the Bluetooth base UUID, regardless of letter case.
    assertEquals(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"), parseBleParcelUuid("0000180D"))
    // Only four- or eight-digit short forms are accepted, so five digits throw.
    assertThrows(IllegalArgumentException::class.java) { parseBleParcelUuid("180d0") }
  }

  @Test
  fun extendedAdvertisingRunsAnAdvertisingSet() {
    val options = ExtendedAdvertisingOptions(
      arrayOf("180d"), null, "0102", 76.0, null, null, true, false, false, null, true, 160.0, null, true, null, null,
    )
    val id = host.module.startExtendedAdvertising(options).await()
    val advertiser = shadowOf(host.adapter.bluetoothLeAdvertiser)
    // The manufacturer data is keyed by the 76 passed in the options and holds the bytes decoded
    // from "0102".
    assertArrayEquals(byteArrayOf(1, 2), advertiser.lastAdvertisingData.manufacturerSpecificData[76])
    assertEquals(1, advertiser.advertisingSetRequestCount)
    host.module.stopExtendedAdvertising(id)
    // The set stops asynchronously, so the count is polled until it reaches 0.
    waitFor("the stopped set") { advertiser.advertisingSetRequestCount.takeIf { it == 0 } }
  }
}
