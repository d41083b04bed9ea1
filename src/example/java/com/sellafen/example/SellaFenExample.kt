/*
 * Plays the host for HybridSellaFen on a Robolectric device. It turns on the Bluetooth system
 * features, names the adapter, hands the context to NitroModules and prints every event that
 * reaches the context's jsEventListeners. It then prints what a few promises resolve to, and acts
 * out the enable dialog by switching the shadow adapter on and feeding the activity result back.
 * Last, it starts and stops advertising.
 */
package com.sellafen.example

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.sellafen.AdvertisingOptions
import com.sellafen.HybridSellaFen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example host (`mvn -B -Pexample test`): does what React Native and Nitro do for the module,
 * on a phone that Robolectric plays, and prints what a few calls give back.
 */
@RunWith(RobolectricTestRunner::class)
class SellaFenExample {
  @Test
  fun run() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    adapter.name = "Pulse"

    // What the host does: hand Nitro the context, create the module, listen to its events.
    NitroModules.applicationContext = context
    context.jsEventListeners.add { name, payload -> println("event $name: $payload") }
    val sellaFen = HybridSellaFen()
    // Counts one listener. Without it EventEmitter drops every event, so nothing would reach the
    // listener above.
    sellaFen.addListener("advertisingStarted")

    sellaFen.getCapabilities().then { println("getCapabilities: $it") }
    sellaFen.isBluetoothEnabled().then { println("isBluetoothEnabled (adapter off): $it") }

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // requestEnable throws, which rejects its promise, when no current activity is set.
    context.currentActivity = activity
    sellaFen.requestEnable().then { println("requestEnable: $it") }
    // The user agrees in the system dialog, and the host hands the result back.
    shadowOf(adapter).setEnabled(true)
    // The request code is read back from the started intent, so it matches REQUEST_ENABLE_CODE and
    // EnableRequestListener resolves the pending promise with true.
    context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_OK, null)
    sellaFen.isBluetoothEnabled().then { println("isBluetoothEnabled (adapter on): $it") }

    sellaFen.startAdvertising(AdvertisingOptions(arrayOf("180d"), "Pulse", null, null, null, null))
    // Runs main-looper work for about a second, in 100 rounds of 10 ms.
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    sellaFen.stopAdvertising()
  }
}
