/*
 * Checks the background session end to end under Robolectric: a bad UUID is refused before any
 * service starts, a valid session runs a foreground service that scans, advertises and forwards
 * discoveries, and stopping tears it down. A second test parses the manifest for the service
 * declaration and its permissions.
 */
package com.sellafen

import android.app.Notification
import android.app.Service
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.jalderix.nitro.sellafen.BackgroundSessionOptions
import com.jalderix.nitro.sellafen.ScanMode
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.w3c.dom.Element

@RunWith(RobolectricTestRunner::class)
class BackgroundSessionTest {
  @Test
  fun theSessionRunsAForegroundServiceThatScansAndAdvertises() {
    val host = ModuleHost()
    host.adapter.name = "Pulse"
    val application = shadowOf(RuntimeEnvironment.getApplication())
    // "heart" is not a valid UUID, so startBackgroundSession throws, and the next assertion shows
    // that no service was started.
    assertThrows(IllegalArgumentException::class.java) {
      host.module.startBackgroundSession(BackgroundSessionOptions(arrayOf("180d", "heart"), null, null, null, null, null, null, null))
    }
    assertNull(application.nextStartedService)
    host.module.startBackgroundSession(BackgroundSessionOptions(arrayOf("180d"), "Pulse", null, ScanMode.LOWPOWER, null, null, "Tracking", null))
    // The test builds the service from the recorded intent and calls onStartCommand itself.
    val controller = Robolectric.buildService(SellaFenBackgroundService::class.java, application.nextStartedService).create().startCommand(0, 1)

    val notification = shadowOf(controller.get()).lastForegroundNotification
    assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
    // Only a title was passed, so the text is the service's default.
    assertEquals("Bluetooth is in use in the background", notification.extras.getString(Notification.EXTRA_TEXT))
    val scan = shadowOf(host.adapter.bluetoothLeScanner).activeScans.single()
    assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)
    val result = ScanResult(host.adapter.getRemoteDevice("00:11:22:33:44:99"), ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0d, 0x18)), -70, 0)
    // The same result delivered twice must produce one event, because duplicates were not allowed.
    repeat(2) { scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    assertEquals(listOf("00:11:22:33:44:99"), host.eventsNamed("deviceDiscovered").map { it["deviceId"] })
    // waitFor polls until the advertiser has received exactly one request.
    waitFor("the advertisement") { shadowOf(host.adapter.bluetoothLeAdvertiser).advertisementRequestCount.takeIf { it == 1 } }

    host.module.stopBackgroundSession()
    // Stopping shows up as a stop request for the service, and the test destroys the controller
    // itself so that onDestroy runs stopBluetooth.
    assertEquals(SellaFenBackgroundService::class.java.name, application.nextStoppedService.component!!.className)
    controller.destroy()
    assertTrue(shadowOf(host.adapter.bluetoothLeScanner).activeScans.isEmpty())
  }

  @Test
  fun theManifestDeclaresTheServiceAndItsPermissions() {
    // The path is relative, so the test must run with the module root as its working directory.
    val manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File("src/main/AndroidManifest.xml")).documentElement
    val service = manifest.getElementsByTagName("service").item(0) as Element
    // The declared class name must load and must be a Service.
    assertTrue(Service::class.java.isAssignableFrom(Class.forName(service.getAttribute("android:name"))))
    assertEquals("connectedDevice", service.getAttribute("android:foregroundServiceType"))
    val permissions = manifest.getElementsByTagName("uses-permission").let { list -> (0 until list.length).map { (list.item(it) as Element).getAttribute("android:name") } }
    assertTrue(permissions.containsAll(listOf("android.permission.BLUETOOTH_SCAN", "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE")))
  }
}
