/*
 * Tests the module's host-facing plumbing: event gating by listener count, Bluetooth enable
 * requests through an activity result, runtime permission requests through a
 * PermissionAwareActivity, and the capability and multipeer answers. Requests that need an
 * activity fail with IllegalStateException while context.currentActivity is null. Once an activity
 * is set, the test stands in for the system by answering the captured request itself.
 */
package com.sellafen

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Keeps the listener instead of showing a system dialog, so a test can answer the request by
 * calling onRequestPermissionsResult itself.
 */
class PermissionActivity : Activity(), PermissionAwareActivity {
  var listener: PermissionListener? = null

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
    this.listener = listener
  }
}

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun eventsReachJavaScriptOnlyWhileListened() {
    val host = ModuleHost(listen = false)
    host.module.eventEmitter.emit("probe", mapOf("rssi" to 1))
    host.module.addListener("probe")
    host.module.eventEmitter.emit("probe", mapOf("rssi" to -60))
    host.module.removeListeners(1.0)
    host.module.eventEmitter.emit("probe", mapOf("rssi" to 2))
    // Only the event emitted between addListener and removeListeners(1.0) gets through, and its
    // Int rssi arrives as a Double.
    assertEquals(listOf("probe" to mapOf("rssi" to -60.0)), host.events)
  }

  @Test
  fun requestEnableAsksTheActivityWhenTheAdapterIsOff() {
    val host = ModuleHost()
    assertTrue(host.module.requestEnable().await())
    shadowOf(host.adapter).setEnabled(false)
    assertFalse(host.module.isBluetoothEnabled().await())
    // With the adapter off and no current activity, there is nothing to ask, so the promise
    // rejects.
    assertTrue(host.module.requestEnable().awaitError() is IllegalStateException)

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.context.currentActivity = activity
    val promise = host.module.requestEnable()
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
    // The same request code must come back through onActivityResult for the module to match the
    // result to the pending promise.
    assertEquals(19778, request.requestCode)
    shadowOf(host.adapter).setEnabled(true)
    // The result goes through the context's activity-event listeners, which the module must have
    // registered when it made the request.
    host.context.onActivityResult(activity, 19778, Activity.RESULT_OK, null)
    assertTrue(promise.await())
    assertTrue(host.module.isBluetoothEnabled().await())
  }

  @Test
  fun permissionsAreAskedOnlyWhenMissing() {
    val host = ModuleHost()
    val permissions = arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
    assertTrue(host.module.requestBluetoothPermission(permissions).awaitError() is IllegalStateException)

    val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
    host.context.currentActivity = activity
    val promise = host.module.requestBluetoothPermission(permissions)
    val granted = PackageManager.PERMISSION_GRANTED
    // One denial among the answers is enough for the promise to resolve false rather than reject.
    activity.listener!!.onRequestPermissionsResult(19779, permissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
    assertFalse(promise.await())

    shadowOf(host.context.applicationContext as android.app.Application).grantPermissions(*permissions)
    // With every permission already granted, the promise resolves true without the activity being
    // asked again.
    assertTrue(host.module.requestBluetoothPermission(permissions).await())
  }

  @Test
  fun capabilitiesComeFromTheAdapterAndTheSdkLevel() {
    val host = ModuleHost()
    shadowOf(host.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(host.adapter).setIsLeExtendedAdvertisingSupported(true)
    val capabilities = host.module.getCapabilities().await()
    assertEquals("android", capabilities.platform)
    assertTrue(capabilities.supportsExtendedAdvertising)
    assertFalse(capabilities.supportsMultipeerConnectivity)
    // SDK 35 has neither channel sounding (36) nor connection subrating (36.1).
    assertFalse(capabilities.supportsChannelSounding)
    assertFalse(capabilities.supportsConnectionSubrating)
  }

  @Test
  fun multipeerCallsSayAndroidHasNone() {
    val module = ModuleHost().module
    val thrown = assertThrows(UnsupportedOperationException::class.java) { module.inviteMultipeerPeer("peer") }
    // The synchronous call throws, and the promise-returning call rejects with the same message.
    assertEquals(thrown.message, module.getMultipeerPeers().awaitError().message)
  }
}
