/*
 * Exercises the module's central role against Robolectric's Bluetooth shadows: filtered and
 * de-duplicated scanning, connecting with retry and timeout, service discovery, characteristic and
 * descriptor I/O, link tuning, and the GATT operation queue. Most tests start from connect, which
 * builds a heart-rate service on a shadow GATT, completes the connection and discovers services.
 * Results are read back through promises and through the events that ModuleHost records.
 */
package com.sellafen

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.jalderix.nitro.sellafen.BluetoothPhy
import com.jalderix.nitro.sellafen.BluetoothPhyOption
import com.jalderix.nitro.sellafen.ConnectOptions
import com.jalderix.nitro.sellafen.ConnectionPriority
import com.jalderix.nitro.sellafen.ScanMode
import com.jalderix.nitro.sellafen.ScanOptions
import com.jalderix.nitro.sellafen.SubrateMode
import com.jalderix.nitro.sellafen.WriteLengthType
import com.jalderix.nitro.sellafen.WriteType
import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CentralTest {
  private val address = "00:11:22:33:44:55"
  private val heartRate = "0000180d-0000-1000-8000-00805f9b34fb"
  private val measurement = "00002a37-0000-1000-8000-00805f9b34fb"
  private val host = ModuleHost()
  /**
   * The fixture and the assertions share one characteristic instance, so the shadow can notify on,
   * or allow notifications for, the very object the module discovered.
   */
  private val characteristic = BluetoothGattCharacteristic(
    UUID.fromString(measurement),
    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
    BluetoothGattCharacteristic.PERMISSION_READ,
  )

  private fun connect(): BluetoothGatt {
    // connect returns before the link is up, and the pending GATT is taken from the module so the
    // test can add services to it and then announce the connection.
    val promise = host.module.connect(address, null)
    val gatt = host.module.pendingConnectionGatts.getValue(address)
    // This preset value is what the read test later gets back as "0648".
    characteristic.value = byteArrayOf(0x06, 0x48)
    // The client configuration descriptor gives subscribing somewhere to write the notification
    // enable value.
    characteristic.addDescriptor(BluetoothGattDescriptor(HybridSellaFen.CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_READ))
    val service = BluetoothGattService(UUID.fromString(heartRate), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(characteristic)
    // The secondary service is nested as an included service, which discoverServices reports in
    // includedServices.
    service.addService(BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_SECONDARY))
    shadowOf(gatt).addDiscoverableService(service)
    shadowOf(gatt).notifyConnection(address)
    promise.await()
    host.module.discoverServices(address).await()
    return gatt
  }

  @Test
  fun scanReportsEachMatchingDeviceOncePerScan() {
    host.module.startScan(
      ScanOptions(arrayOf("180d"), null, ScanMode.BALANCED, -80.0, "Heart", null, null, 76.0, "01", "ff", null, null, null, null, null),
    )
    val scan = shadowOf(host.adapter.bluetoothLeScanner).activeScans.single()
    assertEquals(ScanSettings.SCAN_MODE_BALANCED, scan.scanSettings()!!.scanMode)
    val record = ScanRecord.parseFromBytes(
      byteArrayOf(6, 9, 'H'.code.toByte(), 'e'.code.toByte(), 'a'.code.toByte(), 'r'.code.toByte(), 't'.code.toByte(), 3, 3, 0x0d, 0x18, 4, -1, 76, 0, 1),
    )
    // The options are folded into a single ScanFilter, and that filter must accept a result
    // carrying this record.
    assertTrue(scan.scanFilters().single().matches(ScanResult(host.adapter.getRemoteDevice(address), record, -50, 0)))
    // Three results come from one device, and only the first is reported, so the event's RSSI is
    // -50.
    for (rssi in listOf(-50, -90, -40)) {
      scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(host.adapter.getRemoteDevice(address), record, rssi, 0))
    }
    val found = host.eventsNamed("deviceDiscovered").single()
    assertEquals(listOf(address, "Heart", -50.0, listOf(heartRate)), listOf(found["deviceId"], found["name"], found["rssi"], found["serviceUUIDs"]))
    // Manufacturer data is keyed by the company id as decimal text, and its values are hex text.
    assertEquals(mapOf("76" to "01"), (found["manufacturerData"] as com.facebook.react.bridge.WritableMap).toHashMap())
    scan.scanCallback()!!.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
    assertEquals(3.0, host.event("scanFailed")["errorCode"])
    host.module.stopScan()
    assertTrue(shadowOf(host.adapter.bluetoothLeScanner).activeScans.isEmpty())
  }

  @Test
  fun connectsListsAndDisconnects() {
    val gatt = connect()
    assertEquals(address, host.event("deviceConnected")["deviceId"])
    assertArrayEquals(arrayOf(address), host.module.getConnectedDevices().await())
    host.module.disconnect(address)
    assertEquals(address, host.event("deviceDisconnected")["deviceId"])
    assertTrue(shadowOf(gatt).isClosed)
    assertEquals(0, host.module.getConnectedDevices().await().size)
  }

  @Test
  fun aFailedAttemptIsRetriedAndASilentOneTimesOut() {
    // A failure status during a pending connect counts one attempt and schedules a retry, which
    // opens a new GATT object after a backoff.
    val promise = host.module.connect(address, ConnectOptions(5000.0, false))
    val first = host.module.pendingConnectionGatts.getValue(address)
    shadowOf(first).gattCallback.onConnectionStateChange(first, 133, BluetoothGatt.STATE_DISCONNECTED)
    assertEquals(1, host.module.pendingConnectionAttempts[address])
    // waitFor polls until the pending GATT differs from the first, which means the retry has
    // started.
    val retry = waitFor("the retry") { host.module.pendingConnectionGatts[address]?.takeIf { it !== first } }
    shadowOf(retry).notifyConnection(address)
    promise.await()

    // Nothing answers this connect, so only the timeout can settle it.
    val silent = host.module.connect("00:11:22:33:44:66", ConnectOptions(100.0, null))
    assertEquals("Connection timed out for 00:11:22:33:44:66", silent.awaitError().message)
  }

  @Test
  fun discoverServicesDescribesTheRemoteTable() {
    connect()
    val service = host.module.discoverServices(address).await().single()
    assertEquals(heartRate, service.uuid)
    val described = service.characteristics.single()
    // The three property flags set on the fixture come back as names in this order.
    assertArrayEquals(arrayOf("read", "write", "notify"), described.properties)
    assertEquals(HybridSellaFen.CLIENT_CONFIGURATION_UUID.toString(), described.descriptors!!.single().uuid)
    assertArrayEquals(arrayOf("0000180f-0000-1000-8000-00805f9b34fb"), service.includedServices)
  }

  @Test
  fun characteristicsAreReadWrittenAndSubscribed() {
    val gatt = connect()
    // The short UUIDs resolve to the fixture's full ones, and values cross as hex text, so the
    // bytes 0x06 0x48 read back as "0648".
    assertEquals("0648", host.module.readCharacteristic(address, "180d", "2a37").await().value)
    host.module.writeCharacteristic(address, "180d", "2a37", "a1b2", WriteType.WRITE).await()
    assertArrayEquals(byteArrayOf(0xa1.toByte(), 0xb2.toByte()), shadowOf(gatt).latestWrittenBytes)

    // The shadow must be told that this characteristic may notify before the subscription is made.
    shadowOf(gatt).allowCharacteristicNotification(characteristic)
    host.module.subscribeToCharacteristic(address, heartRate, measurement).await()
    // Subscribing writes the enable-notification value to the client configuration descriptor, so
    // it is the last write the shadow saw.
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    // This simulates a notification, and the event carries the full UUIDs and the new value as
    // hex.
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(0x10))
    assertEquals(mapOf("deviceId" to address, "serviceUUID" to heartRate, "characteristicUUID" to measurement, "value" to "10"), host.event("characteristicValueChanged"))
  }

  @Test
  fun aBusyWriteIsRetriedUntilTheStackTakesIt() {
    val gatt = connect()
    // Every write now reports busy, so the module retries and then rejects with the message below.
    shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
    val stuck = host.module.writeCharacteristic(address, "180d", "2a37", "01", WriteType.WRITEWITHOUTRESPONSE)
    assertEquals("writeCharacteristic for 2a37 failed: GATT stayed busy after 5 retries", stuck.awaitError().message)

    // The retry dispatches under the module's lock, so it waits until the stack is free again.
    val written = synchronized(host.module) {
      // Success is set while the lock is still held, so any retry that runs after the lock is
      // released finds the stack free.
      host.module.writeCharacteristic(address, "180d", "2a37", "02", WriteType.WRITE)
        .also { shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS) }
    }
    written.await()
    assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
  }

  @Test
  fun descriptorsAreReadAndWrittenAndBadTargetsNamed() {
    val gatt = connect()
    val cccd = "00002902-0000-1000-8000-00805f9b34fb"
    // "0200" is written as the bytes 2 and 0 and reads back as the same hex text.
    host.module.writeDescriptor(address, heartRate, measurement, cccd, "0200").await()
    assertArrayEquals(byteArrayOf(2, 0), shadowOf(gatt).latestWrittenBytes)
    assertEquals("0200", host.module.readDescriptor(address, heartRate, measurement, cccd).await().value)
    // Malformed hex is rejected, and the offending text appears in the message.
    assertEquals("Invalid hex value: 0x", host.module.writeDescriptor(address, heartRate, measurement, cccd, "0x").awaitError().message)
    assertEquals("Service 1810 not found on $address", host.module.readCharacteristic(address, "1810", "2a37").awaitError().message)
    assertEquals("Device 00:11:22:33:44:66 is not connected", host.module.readRSSI("00:11:22:33:44:66").awaitError().message)
  }

  @Test
  fun linkIsTunedAndNewerFeaturesAreRefusedBelowTheirSdk() {
    val gatt = connect()
    shadowOf(gatt).setRssi(-42)
    assertEquals(-42.0, host.module.readRSSI(address).await(), 0.0)
    assertEquals(185.0, host.module.requestMTU(address, 185.0).await(), 0.0)
    // The negotiated MTU minus the 3-byte ATT header gives 185 - 3 = 182 bytes per write without
    // response.
    assertEquals(182.0, host.module.getMaximumWriteLength(address, WriteLengthType.WITHOUTRESPONSE).await(), 0.0)
    host.module.setPreferredPhy(address, BluetoothPhy.LE2M, BluetoothPhy.LECODED, BluetoothPhyOption.S8).await()
    // The shadow's reported PHY is set by hand, and readPhy maps the platform constants back to
    // LE2M and LECODED.
    shadowOf(gatt).setPhy(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_CODED)
    val phy = host.module.readPhy(address).await()
    assertEquals(BluetoothPhy.LE2M to BluetoothPhy.LECODED, phy.txPhy to phy.rxPhy)
    assertTrue(host.module.requestConnectionPriority(address, ConnectionPriority.HIGH).await())
    assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).connectionPriority)
    // Both features reject with UnsupportedOperationException because the test SDK is below the
    // one they need.
    assertTrue(host.module.requestSubrateMode(address, SubrateMode.LOW).awaitError() is UnsupportedOperationException)
    assertTrue(host.module.startChannelSoundingSession(address).awaitError() is UnsupportedOperationException)
  }

  /** Plays a stack that accepts the hidden cache refresh. */
  private fun acceptRefresh(gatt: BluetoothGatt) {
    // The proxy answers every IBluetoothGatt call with null, which gives the refresh a service
    // object to call.
    val service = Class.forName("android.bluetooth.IBluetoothGatt")
    ReflectionHelpers.setField(gatt, "mService", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, _, _ -> null })
    ReflectionHelpers.setField(gatt, "mClientIf", 1)
  }

  @Test
  fun refreshGattCacheHoldsTheQueueForItsWait() {
    val gatt = connect()
    acceptRefresh(gatt)
    shadowOf(gatt).setRssi(-42)
    // The refresh is not awaited here, so the RSSI read queues behind it while it holds the queue.
    val refresh = host.module.refreshGattCache(address)
    val rssi = host.module.readRSSI(address)
    val diagnostic = host.module.getGattQueueDiagnostics().await().single()
    // The diagnostics show the refresh active on this device, with exactly one operation, the RSSI
    // read, waiting behind it.
    assertEquals(listOf("refreshGattCache", address, 1.0), listOf(diagnostic.activeOperation, diagnostic.activeTarget, diagnostic.queuedOperations))
    assertTrue(refresh.await())
    assertEquals(-42.0, rssi.await(), 0.0)
  }

  @Test
  fun aDisconnectionFailsWhatIsQueued() {
    val gatt = connect()
    acceptRefresh(gatt)
    val refresh = host.module.refreshGattCache(address)
    val rssi = host.module.readRSSI(address)
    // Disconnecting while the refresh is active rejects both the active operation and the queued
    // one with the same message.
    shadowOf(gatt).notifyDisconnection(address)
    assertEquals("Device $address disconnected", refresh.awaitError().message)
    assertEquals("Device $address disconnected", rssi.awaitError().message)
  }
}
