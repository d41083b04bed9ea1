/*
 * Each start command reads a JSON options string from the intent, posts a low-importance ongoing
 * foreground notification, and then replaces any running scan and advertisement with new ones
 * built from those options. Scan results go to the module held in the companion's weak reference,
 * and destroying the service stops both.
 */
package com.sellafen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.jalderix.nitro.sellafen.ScanMode
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * The foreground service of startBackgroundSession: keeps a BLE scan and an advertisement of the
 * session's service UUIDs running while the app is in the background, and hands what it finds to
 * the module while the module is alive.
 */
class SellaFenBackgroundService : Service() {
  /**
   * These are kept so stopBluetooth can pass the same instances to stopScan and stopAdvertising,
   * and null means nothing of that kind is running.
   */
  private var scanCallback: ScanCallback? = null
  private var advertiseCallback: AdvertiseCallback? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A missing intent or extra gives an empty object, so every option falls back to its default.
    val options = JSONObject(intent?.getStringExtra(EXTRA_OPTIONS) ?: "{}")
    val channelId = options.optString("androidNotificationChannelId", DEFAULT_CHANNEL_ID)
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(
        channelId,
        options.optString("androidNotificationChannelName", DEFAULT_CHANNEL_NAME),
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    val notification = Notification.Builder(this, channelId)
      .setContentTitle(options.optString("androidNotificationTitle", DEFAULT_TITLE))
      .setContentText(options.optString("androidNotificationText", DEFAULT_TEXT))
      .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
      .setOngoing(true)
      .build()
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    // Stopping first means a repeated start command swaps the old scan and advertisement for new
    // ones instead of leaving them running alongside.
    stopBluetooth()
    startBluetooth(options)
    // If the process is killed, the system restarts the service with the last intent, so the
    // session resumes with the same options.
    return START_REDELIVER_INTENT
  }

  override fun onDestroy() {
    stopBluetooth()
    super.onDestroy()
  }

  private fun startBluetooth(options: JSONObject) {
    val adapter = getSystemService(BluetoothManager::class.java).adapter ?: return
    val uuidArray = options.optJSONArray("serviceUUIDs")
    // An absent serviceUUIDs array gives an empty list, which later means a scan with no filters
    // and an advertisement without service UUIDs.
    val serviceUUIDs = (0 until (uuidArray?.length() ?: 0)).map { parseBleParcelUuid(uuidArray!!.getString(it)) }
    val allowDuplicates = options.optBoolean("allowDuplicates", false)
    // A fresh set is made for each start command, so duplicates are suppressed only within one
    // start.
    val reported = HashSet<String>()
    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (!allowDuplicates && !reported.add(result.device.address)) return
        // Results are dropped when no module is set or it has been collected, but they still count
        // as reported.
        module?.get()?.let { it.eventEmitter.emit("deviceDiscovered", it.scanResultPayload(result)) }
      }
    }
    // A missing or empty scanMode passes null to scanModeValue, and an unknown name makes
    // ScanMode.valueOf throw.
    val settings = ScanSettings.Builder()
      .setScanMode(HybridSellaFen.scanModeValue(options.optString("scanMode").takeIf { it.isNotEmpty() }?.let { ScanMode.valueOf(it) }))
      .build()
    // The callback is recorded only if a scanner exists, so stopBluetooth never stops a scan that
    // was not started.
    adapter.bluetoothLeScanner?.let { scanner ->
      scanner.startScan(serviceUUIDs.map { ScanFilter.Builder().setServiceUuid(it).build() }, settings, callback)
      scanCallback = callback
    }
    val advertiser = adapter.bluetoothLeAdvertiser ?: return
    // Only the presence of localName is checked, and its value is never read.
    val data = AdvertiseData.Builder().setIncludeDeviceName(options.has("localName"))
    serviceUUIDs.forEach { data.addServiceUuid(it) }
    // The callback is empty, so advertising success or failure is not reported.
    val advertising = object : AdvertiseCallback() {}
    advertiser.startAdvertising(
      AdvertiseSettings.Builder().setConnectable(true).setTimeout(0).build(),
      data.build(),
      advertising,
    )
    advertiseCallback = advertising
  }

  private fun stopBluetooth() {
    val adapter = getSystemService(BluetoothManager::class.java).adapter ?: return
    scanCallback?.let { adapter.bluetoothLeScanner?.stopScan(it) }
    advertiseCallback?.let { adapter.bluetoothLeAdvertiser?.stopAdvertising(it) }
    scanCallback = null
    advertiseCallback = null
  }

  companion object {
    const val EXTRA_OPTIONS = "com.sellafen.BACKGROUND_SESSION_OPTIONS"
    private const val NOTIFICATION_ID = 19780
    private const val DEFAULT_CHANNEL_ID = "sellafen-background"
    private const val DEFAULT_CHANNEL_NAME = "Bluetooth"
    private const val DEFAULT_TITLE = "Bluetooth session"
    private const val DEFAULT_TEXT = "Bluetooth is in use in the background"

    /** The module that started the session; events reach JavaScript through it while it is alive. */
    @Volatile
    internal var module: WeakReference<HybridSellaFen>? = null
  }
}
