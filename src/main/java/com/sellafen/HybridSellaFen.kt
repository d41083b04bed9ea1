/*
 * Implements the Bluetooth module on Android. Spec methods either act at once or return a Nitro
 * promise that a later callback settles: a GATT, scan or advertising callback, a broadcast, or a
 * socket coroutine. Events go out through EventEmitter only while JavaScript listens. Central GATT
 * requests pass through a per-device queue, so only one is in flight at a time and each callback
 * finishes only the matching operation; a disconnection fails the rest. The peripheral side keeps
 * one GATT server, adds services one by one and holds MANUAL requests until JavaScript or a
 * timeout answers them. Blocking Classic and L2CAP socket work runs on bluetoothScope coroutines.
 */
package com.sellafen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.DistanceMeasurementMethod
import android.bluetooth.le.DistanceMeasurementParams
import android.bluetooth.le.DistanceMeasurementResult
import android.bluetooth.le.DistanceMeasurementSession
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.sellafen.AdvertisingDataTypes
import com.jalderix.nitro.sellafen.AdvertisingOptions
import com.jalderix.nitro.sellafen.BackgroundSessionOptions
import com.jalderix.nitro.sellafen.BluetoothCapabilities
import com.jalderix.nitro.sellafen.BluetoothDeviceType
import com.jalderix.nitro.sellafen.BluetoothPhy
import com.jalderix.nitro.sellafen.BluetoothPhyOption
import com.jalderix.nitro.sellafen.BondState
import com.jalderix.nitro.sellafen.BondedDevice
import com.jalderix.nitro.sellafen.CharacteristicValue
import com.jalderix.nitro.sellafen.ConnectOptions
import com.jalderix.nitro.sellafen.ConnectionPriority
import com.jalderix.nitro.sellafen.DescriptorValue
import com.jalderix.nitro.sellafen.ExtendedAdvertisingOptions
import com.jalderix.nitro.sellafen.GATTCharacteristic
import com.jalderix.nitro.sellafen.GATTCharacteristicPermission
import com.jalderix.nitro.sellafen.GATTDescriptor
import com.jalderix.nitro.sellafen.GATTQueueDiagnostic
import com.jalderix.nitro.sellafen.GATTService
import com.jalderix.nitro.sellafen.HybridSellaFenSpec
import com.jalderix.nitro.sellafen.L2CAPChannel
import com.jalderix.nitro.sellafen.ManufacturerDataEntry
import com.jalderix.nitro.sellafen.MultipeerPeer
import com.jalderix.nitro.sellafen.MultipeerSessionOptions
import com.jalderix.nitro.sellafen.PeripheralRequestOptions
import com.jalderix.nitro.sellafen.PeripheralRequestStatus
import com.jalderix.nitro.sellafen.PhyStatus
import com.jalderix.nitro.sellafen.ScanCallbackType
import com.jalderix.nitro.sellafen.ScanMatchMode
import com.jalderix.nitro.sellafen.ScanMode
import com.jalderix.nitro.sellafen.ScanOptions
import com.jalderix.nitro.sellafen.ScanPhy
import com.jalderix.nitro.sellafen.SubrateMode
import com.jalderix.nitro.sellafen.WriteLengthType
import com.jalderix.nitro.sellafen.WriteType
import java.io.Closeable
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android implementation of HybridSellaFenSpec. Nitro's autolinking creates it with the no-arg
 * constructor; the host has set NitroModules.applicationContext before.
 */
class HybridSellaFen : HybridSellaFenSpec() {
  /**
   * Read once at construction, so the host must set NitroModules.applicationContext before the
   * module is created; otherwise construction throws.
   */
  private val context: ReactApplicationContext = NitroModules.applicationContext
    ?: throw IllegalStateException("NitroModules.applicationContext is not set")
  private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  /**
   * Null on devices without Bluetooth. requireAdapter turns that into an error for the calls that
   * need an adapter, while isBluetoothEnabled and getCapabilities report false instead.
   */
  private val adapter: BluetoothAdapter? = bluetoothManager.adapter

  /**
   * SupervisorJob keeps one failing coroutine, such as a retry, a timeout or a socket loop, from
   * cancelling the others launched here.
   */
  internal val bluetoothScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal val eventEmitter = EventEmitter()
  /**
   * Number of JavaScript listeners. addListener raises it and removeListeners lowers it, never
   * below zero.
   */
  private val listenerCount = AtomicInteger()

  /** Sends events to JavaScript through the host's device-event channel while a listener is added. */
  inner class EventEmitter {
    fun emit(name: String, payload: Map<String, Any?>) {
      // Events raised while no listener is added are dropped, not buffered.
      if (listenerCount.get() <= 0) return
      // Converts the payload map into a native map for the bridge.
      context.emitDeviceEvent(name, Arguments.makeNativeMap(payload))
    }
  }

  // Adapter state and permissions
  internal var pendingEnableRequest: Promise<Boolean>? = null

  // Central
  private var scanCallback: ScanCallback? = null
  /**
   * Connect promises by device address. There is at most one per device, because a new connect
   * rejects and replaces the previous one.
   */
  internal val pendingConnections = ConcurrentHashMap<String, Promise<Unit>>()
  /**
   * The BluetoothGatt of an attempt that has not reached STATE_CONNECTED yet. startGattConnection
   * closes any earlier one for the same device.
   */
  internal val pendingConnectionGatts = ConcurrentHashMap<String, BluetoothGatt>()
  /**
   * Devices past STATE_CONNECTED. requireGatt and the GATT queue treat presence in this map as
   * being connected.
   */
  internal val connectedDevices = ConcurrentHashMap<String, BluetoothGatt>()
  /**
   * The timeout job of each pending connect. It is cancelled once the device connects or the
   * attempt fails.
   */
  internal val pendingConnectionTimeouts = ConcurrentHashMap<String, Job>()
  /**
   * Retries used so far by each pending connect. handleGattDisconnection compares this number with
   * MAX_CONNECTION_RETRIES.
   */
  internal val pendingConnectionAttempts = ConcurrentHashMap<String, Int>()
  /**
   * Whether each connect asked for autoConnect. startGattConnection reads it again on every retry.
   */
  private val autoConnectDevices = ConcurrentHashMap<String, Boolean>()
  /**
   * Operations waiting per device. Access is guarded by synchronized(this), because ArrayDeque
   * itself is not thread-safe.
   */
  private val gattQueues = ConcurrentHashMap<String, ArrayDeque<QueuedGattOperation>>()
  /**
   * At most one in-flight operation per device. Removing it with remove(key, value) is what lets
   * exactly one completion path finish it.
   */
  internal val activeGattOperations = ConcurrentHashMap<String, QueuedGattOperation>()
  /**
   * The last MTU each device agreed to. getMaximumWriteLength falls back to DEFAULT_MTU when there
   * is none, and a disconnection forgets it.
   */
  private val negotiatedMtus = ConcurrentHashMap<String, Int>()
  /**
   * Channel sounding sessions by device, added in onStarted and removed when a session stops.
   */
  private val channelSoundingSessions = ConcurrentHashMap<String, DistanceMeasurementSession>()

  // Peripheral
  internal var gattServer: BluetoothGattServer? = null
  /**
   * Read for the timeout of held peripheral requests. Each setServices call replaces it.
   */
  internal var peripheralRequestOptions: PeripheralRequestOptions? = null
  /**
   * Services built by setServices that the server has not accepted yet, kept in order and guarded
   * by synchronized(this).
   */
  private val pendingServices = ArrayDeque<BluetoothGattService>()
  /**
   * Held MANUAL requests, keyed by the string id handed to JavaScript.
   */
  private val pendingPeripheralRequests = ConcurrentHashMap<String, PeripheralRequest>()
  /**
   * Source of those ids: "1", "2" and so on for the module's lifetime.
   */
  private val peripheralRequestIds = AtomicInteger()
  /**
   * Centrals subscribed to each served characteristic. updateCharacteristicValue notifies exactly
   * these, and setServices clears them.
   */
  internal val subscribedCentrals = ConcurrentHashMap<BluetoothGattCharacteristic, MutableSet<BluetoothDevice>>()
  /**
   * Prepared (long) write parts per central address. executePreparedWrites applies or drops them
   * as a whole.
   */
  internal val preparedWrites = ConcurrentHashMap<String, MutableList<PreparedWrite>>()
  internal var advertiser: BluetoothLeAdvertiser? = null
  internal var advertiseCallback: AdvertiseCallback? = null
  /**
   * Service UUIDs of the last startAdvertising. getAdvertisingData uses them to fill the UUID
   * lists that the data leaves empty.
   */
  internal var currentServiceUUIDs: List<String> = emptyList()
  internal var currentAdvertisingData: AdvertisingDataTypes? = null
  /**
   * The pending, possibly delayed, advertising start. A new restart or stopAdvertising cancels it,
   * so a stale start cannot follow.
   */
  private var advertisingRestart: Job? = null
  /**
   * Callbacks of extended advertising sets, keyed by the id returned to JavaScript. The callback
   * is also the handle that stopAdvertisingSet needs.
   */
  private val advertisingSets = ConcurrentHashMap<String, AdvertisingSetCallback>()
  private val advertisingSetIds = AtomicInteger()

  // Classic and L2CAP
  internal val classicSockets = ConcurrentHashMap<String, BluetoothSocket>()
  /**
   * RFCOMM server sockets keyed by the canonical UUID string, so every spelling of one UUID maps
   * to one server.
   */
  internal val classicServerSockets = ConcurrentHashMap<String, BluetoothServerSocket>()
  private var classicScanReceiver: BroadcastReceiver? = null
  /**
   * L2CAP sockets by the channel id that registerL2CAPSocket builds.
   */
  internal val l2capSockets = ConcurrentHashMap<String, BluetoothSocket>()
  /**
   * L2CAP server sockets by PSM. An accept loop runs only while its socket is still the one stored
   * here.
   */
  internal val l2capServerSockets = ConcurrentHashMap<Int, BluetoothServerSocket>()
  internal val l2capAcceptJobs = ConcurrentHashMap<Int, Job>()
  /**
   * Counter that keeps channel ids unique, even for repeated connections on the same device and
   * PSM.
   */
  private val l2capChannelIds = AtomicInteger()

  /**
   * Reports every bond change of any device as a bondStateChanged event with lowercase state
   * names. A broadcast without a device is ignored.
   */
  private val bondStateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
      // Missing bond extras default to BluetoothDevice.ERROR, which bondState maps to UNSUPPORTED.
      eventEmitter.emit(
        "bondStateChanged",
        mapOf(
          "deviceId" to device.address,
          "state" to bondState(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)).name.lowercase(),
          "previousState" to bondState(intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)).name.lowercase(),
        ),
      )
    }
  }

  init {
    // Registered for the module's whole lifetime, so bond events flow without any call from
    // JavaScript.
    context.registerReceiver(bondStateReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
  }

  /**
   * One GATT request of a device's queue: execute starts it, and the matching BluetoothGattCallback
   * answer (or an error) finishes it.
   */
  class QueuedGattOperation(
    val kind: String,
    val target: String,
    val execute: (BluetoothGatt, QueuedGattOperation) -> Unit,
    val onSuccess: (Any?) -> Unit,
    val onError: (Throwable) -> Unit,
  ) {
    /**
     * Set by startNextGattOperation when the operation becomes active. getGattQueueDiagnostics
     * turns it into an elapsed time; 0 means the operation has not started.
     */
    var startedAt = 0L
  }

  /** A request from a central waiting for the JavaScript side's answer (MANUAL request mode). */
  class PeripheralRequest(
    val device: BluetoothDevice,
    val requestId: Int,
    val offset: Int,
    val characteristic: BluetoothGattCharacteristic?,
    val value: ByteArray?,
    val preparedWrite: Boolean,
    val responseNeeded: Boolean,
    val execute: Boolean,
  ) {
    /**
     * Job that answers the request with a failure if JavaScript does not. takePeripheralRequest
     * cancels it.
     */
    var timeout: Job? = null
  }

  /**
   * One queued part of a long write: value goes at offset once the central executes the write.
   */
  class PreparedWrite(val characteristic: BluetoothGattCharacteristic, val offset: Int, val value: ByteArray)

  // Events

  override fun addListener(eventName: String) {
    /**
     * Each call counts one listener, whatever the event name; events are not filtered by name.
     */
    listenerCount.incrementAndGet()
  }

  override fun removeListeners(count: Double) {
    // count arrives as a Double and is truncated. For example, 2 listeners minus 5 gives 0, not
    // -3.
    listenerCount.updateAndGet { (it - count.toInt()).coerceAtLeast(0) }
  }

  // Adapter state, permissions and capabilities

  private fun requireAdapter(): BluetoothAdapter =
    adapter ?: throw IllegalStateException("Bluetooth is not available on this device")

  /**
   * Resolves false when the device has no adapter, rather than rejecting.
   */
  override fun isBluetoothEnabled(): Promise<Boolean> = promise { it.resolve(adapter?.isEnabled == true) }

  /**
   * Resolves true at once if Bluetooth is already enabled. Otherwise it stores the promise,
   * registers an EnableRequestListener and shows the system dialog, and the promise settles only
   * when that listener sees the result.
   */
  override fun requestEnable(): Promise<Boolean> = promise { promise ->
    if (requireAdapter().isEnabled) {
      promise.resolve(true)
      return@promise
    }
    // With no activity, the throw rejects the promise through the promise helper before anything
    // is stored.
    val activity = context.currentActivity
      ?: throw IllegalStateException("No current activity to ask for Bluetooth to be enabled")
    // Guarded by the same lock that EnableRequestListener takes, so storing and taking the promise
    // do not interleave. A later call replaces the stored promise.
    synchronized(this) { pendingEnableRequest = promise }
    context.addActivityEventListener(EnableRequestListener(context, this))
    activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_CODE)
  }

  /**
   * Resolves true without asking when every permission is already granted. Otherwise it asks
   * through the current PermissionAwareActivity.
   */
  override fun requestBluetoothPermission(permissions: Array<String>): Promise<Boolean> = promise { promise ->
    if (permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      promise.resolve(true)
      return@promise
    }
    val activity = context.currentActivity as? PermissionAwareActivity
      ?: throw IllegalStateException("No current activity to ask for Bluetooth permissions")
    activity.requestPermissions(permissions, REQUEST_PERMISSIONS_CODE) { _, _, grantResults ->
      promise.resolve(grantResults.size == permissions.size && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
      // Returning true tells React Native that this listener is done and may be removed.
      true
    }
  }

  /**
   * Every flag needs an adapter, and the LE-based flags also need the FEATURE_BLUETOOTH_LE system
   * feature. A device without LE therefore reports all of them false.
   */
  override fun getCapabilities(): Promise<BluetoothCapabilities> = promise { promise ->
    val packageManager = context.packageManager
    // Full SDK version including minor releases, compared with BAKLAVA and BAKLAVA_1 below.
    val sdk = SdkVersion.fullSdkVersion()
    // Local copy of the nullable property, so every check below reads the same value.
    val adapter = adapter
    val le = adapter != null && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    val classic = adapter != null && packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
    promise.resolve(
      BluetoothCapabilities(
        platform = "android",
        supportsBleCentral = le,
        supportsBlePeripheral = le && adapter?.isMultipleAdvertisementSupported == true,
        supportsDescriptors = le,
        supportsIncludedServices = le,
        supportsMtu = le,
        supportsPhy = le && (adapter?.isLe2MPhySupported == true || adapter?.isLeCodedPhySupported == true),
        supportsBonding = classic || le,
        supportsExtendedAdvertising = le && adapter?.isLeExtendedAdvertisingSupported == true,
        supportsL2cap = le,
        supportsClassicBluetooth = classic,
        supportsBackgroundBle = le,
        supportsMultipeerConnectivity = false,
        supportsChannelSounding = le && sdk >= Build.VERSION_CODES_FULL.BAKLAVA &&
          packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE_CHANNEL_SOUNDING),
        supportsLeHighDataThroughputPhy = le && sdk >= Build.VERSION_CODES_FULL.BAKLAVA_1 &&
          adapter?.isLeHighDataThroughputPhySupported() == BluetoothStatusCodes.FEATURE_SUPPORTED,
        supportsConnectionSubrating = le && sdk >= Build.VERSION_CODES_FULL.BAKLAVA_1,
      ),
    )
  }

  // Multipeer Connectivity is Apple's; Android has none.

  private fun multipeerUnsupported() =
    UnsupportedOperationException("Multipeer Connectivity is not available on Android")

  /**
   * Every multipeer call fails. The synchronous ones throw to the caller, and the promise ones
   * reject through the promise helper.
   */
  override fun startMultipeerSession(options: MultipeerSessionOptions?) {
    throw multipeerUnsupported()
  }

  override fun stopMultipeerSession() {
    throw multipeerUnsupported()
  }

  override fun getMultipeerPeers(): Promise<Array<MultipeerPeer>> = promise { throw multipeerUnsupported() }

  override fun sendMultipeerMessage(value: String, peerIds: Array<String>?, reliable: Boolean?): Promise<Unit> =
    promise { throw multipeerUnsupported() }

  override fun acceptMultipeerInvitation(invitationId: String) {
    throw multipeerUnsupported()
  }

  override fun rejectMultipeerInvitation(invitationId: String) {
    throw multipeerUnsupported()
  }

  override fun inviteMultipeerPeer(peerId: String) {
    throw multipeerUnsupported()
  }

  // Scanning

  override fun startScan(options: ScanOptions) {
    // Throws to the caller when there is no adapter or LE scanner, because startScan returns no
    // promise.
    val scanner = requireAdapter().bluetoothLeScanner
      ?: throw IllegalStateException("Bluetooth LE scanner is not available")
    // Only one scan runs: a scan this module already started is stopped and its callback dropped
    // first.
    stopScan()
    val settings = ScanSettings.Builder().apply {
      // A missing scanMode means low latency (see scanModeValue).
      setScanMode(scanModeValue(options.scanMode))
      options.callbackType?.let {
        setCallbackType(
          when (it) {
            ScanCallbackType.ALLMATCHES -> ScanSettings.CALLBACK_TYPE_ALL_MATCHES
            ScanCallbackType.FIRSTMATCH -> ScanSettings.CALLBACK_TYPE_FIRST_MATCH
            ScanCallbackType.MATCHLOST -> ScanSettings.CALLBACK_TYPE_MATCH_LOST
          },
        )
      }
      options.matchMode?.let {
        // Any mode other than STICKY means aggressive.
        setMatchMode(if (it == ScanMatchMode.STICKY) ScanSettings.MATCH_MODE_STICKY else ScanSettings.MATCH_MODE_AGGRESSIVE)
      }
      // A nonzero delay makes the stack deliver results in batches through onBatchScanResults.
      options.reportDelayMs?.let { setReportDelay(it.toLong()) }
      options.legacy?.let { setLegacy(it) }
      options.phy?.let {
        setPhy(
          when (it) {
            ScanPhy.LE1M -> BluetoothDevice.PHY_LE_1M
            ScanPhy.LECODED -> BluetoothDevice.PHY_LE_CODED
            ScanPhy.ALLSUPPORTED -> ScanSettings.PHY_LE_ALL_SUPPORTED
          },
        )
      }
    }.build()
    // Addresses already reported in this scan. Each startScan gets a new set, so duplicates are
    // suppressed only within one scan.
    val reported = ConcurrentHashMap.newKeySet<String>()
    val callback = object : ScanCallback() {
      override fun onScanResult(callbackType: Int, result: ScanResult) {
        handleScanResult(result, options, reported)
      }

      override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { handleScanResult(it, options, reported) }
      }

      override fun onScanFailed(errorCode: Int) {
        // Failures are only reported as an event; the callback stays stored until stopScan.
        eventEmitter.emit("scanFailed", mapOf("errorCode" to errorCode, "message" to "Scan failed with error code $errorCode"))
      }
    }
    scanCallback = callback
    // An empty filter list scans for every device.
    scanner.startScan(scanFilters(options), settings, callback)
  }

  override fun stopScan() {
    // Does nothing when no scan is running. The field is cleared before stopping, so a repeated
    // call also does nothing.
    val callback = scanCallback ?: return
    scanCallback = null
    // If the adapter or scanner is gone, the stored callback is only forgotten.
    adapter?.bluetoothLeScanner?.stopScan(callback)
  }

  /**
   * Builds one filter per service UUID, and each filter also carries the name, address and
   * manufacturer conditions. A device matching any one UUID plus all the other conditions is
   * reported. For example, UUIDs ["180d", "180f"] with a name give two filters, both with that
   * name.
   */
  private fun scanFilters(options: ScanOptions): List<ScanFilter> {
    val serviceUuids = options.serviceUUIDs?.takeIf { it.isNotEmpty() }?.map { parseBleParcelUuid(it) }
    // Without any condition the scan is unfiltered, rather than using a filter that matches
    // nothing.
    if (serviceUuids == null && options.deviceName == null && options.deviceAddress == null && options.manufacturerId == null) {
      return emptyList()
    }
    // listOf(null) keeps one filter without a service UUID when only other conditions are set.
    return (serviceUuids ?: listOf(null)).map { uuid ->
      ScanFilter.Builder().apply {
        uuid?.let { setServiceUuid(it) }
        options.deviceName?.let { setDeviceName(it) }
        options.deviceAddress?.let { setDeviceAddress(it) }
        options.manufacturerId?.let { id ->
          val data = options.manufacturerData?.let { hexToBytes(it) } ?: ByteArray(0)
          // The mask is passed only when given; otherwise the data is compared without one.
          val mask = options.manufacturerDataMask?.let { hexToBytes(it) }
          if (mask == null) setManufacturerData(id.toInt(), data) else setManufacturerData(id.toInt(), data, mask)
        }
      }.build()
    }
  }

  /**
   * Applies the checks done here rather than by the stack: RSSI threshold, name prefix and
   * per-scan de-duplication.
   */
  private fun handleScanResult(result: ScanResult, options: ScanOptions, reported: MutableSet<String>) {
    // For example, a threshold of -70 drops a result at -80 and keeps one at -65.
    if (options.rssiThreshold != null && result.rssi < options.rssiThreshold) return
    // A device already reported in this scan is dropped before its payload is built.
    val once = options.allowDuplicates != true
    if (once && result.device.address in reported) return
    val payload = scanResultPayload(result)
    // The prefix is checked against the advertised name, or else the device name. A device without
    // a name fails the check.
    if (options.namePrefix != null && (payload["name"] as String?)?.startsWith(options.namePrefix) != true) return
    // add is the atomic check: if two callbacks race for one address, only the one that adds it
    // emits. A result dropped by the name prefix is never recorded, so a later result carrying a
    // name can still be reported.
    if (once && !reported.add(result.device.address)) return
    eventEmitter.emit("deviceDiscovered", payload)
  }

  /**
   * Turns a scan result into the deviceDiscovered payload, with all byte data written as lowercase
   * hex.
   */
  internal fun scanResultPayload(result: ScanResult): Map<String, Any?> {
    val record = result.scanRecord
    val manufacturerData = record?.manufacturerSpecificData
    return mapOf(
      "deviceId" to result.device.address,
      "name" to (record?.deviceName ?: result.device.name),
      "rssi" to result.rssi,
      "serviceUUIDs" to record?.serviceUuids.orEmpty().map { it.toString() },
      "manufacturerData" to (0 until (manufacturerData?.size() ?: 0)).associate {
        // Keys are company ids as decimal strings; for example, id 0x0102 becomes "258". The range
        // is empty when the data is null, so the !! is never reached then.
        manufacturerData!!.keyAt(it).toString() to toHexString(manufacturerData.valueAt(it))
      },
      "serviceData" to record?.serviceData.orEmpty().entries.associate { it.key.toString() to toHexString(it.value) },
    )
  }

  // Connections

  override fun connect(deviceId: String, options: ConnectOptions?): Promise<Unit> = promise { promise ->
    val device = requireAdapter().getRemoteDevice(deviceId)
    // An already connected device resolves at once and its options are ignored. getRemoteDevice
    // above still rejects a malformed address.
    if (connectedDevices.containsKey(deviceId)) {
      promise.resolve(Unit)
      return@promise
    }
    // A connect already waiting for the same device is rejected and replaced by this one.
    pendingConnections.put(deviceId, promise)?.reject(IllegalStateException("Connection to $deviceId was replaced by a new attempt"))
    // Each connect call gets the full retry budget.
    pendingConnectionAttempts[deviceId] = 0
    autoConnectDevices[deviceId] = options?.autoConnect == true
    val timeoutMs = options?.timeoutMs?.toLong() ?: DEFAULT_CONNECTION_TIMEOUT_MS
    // One timeout covers the whole connect, retries included. Any earlier timeout job for the
    // device is cancelled.
    pendingConnectionTimeouts.put(deviceId, bluetoothScope.launch { connectionTimeout(timeoutMs, deviceId) })?.cancel()
    startGattConnection(deviceId, device)
  }

  /**
   * Starts one GATT attempt; retries use it too. The results come back through gattCallback.
   */
  internal fun startGattConnection(deviceId: String, device: BluetoothDevice) {
    // Closes the BluetoothGatt of any earlier attempt, so each device has at most one pending
    // client.
    pendingConnectionGatts.remove(deviceId)?.close()
    // Always uses LE transport. autoConnect comes from the options of the connect that started the
    // attempt.
    val gatt = device.connectGatt(context, autoConnectDevices[deviceId] == true, gattCallback, BluetoothDevice.TRANSPORT_LE)
    if (gatt == null) {
      // A null GATT ends the whole connect and rejects its promise.
      failPendingConnection(deviceId, IllegalStateException("Could not start a GATT connection to $deviceId"))
      return
    }
    // The connection callback may already have fired and moved the device to connectedDevices. In
    // that case the GATT is not stored as pending.
    if (!connectedDevices.containsKey(deviceId)) pendingConnectionGatts[deviceId] = gatt
  }

  /**
   * Ends a pending connect in one place: it cancels the timeout, forgets the retry count,
   * disconnects and closes the pending GATT, and rejects the promise. When nothing is pending,
   * every step is a no-op.
   */
  private fun failPendingConnection(deviceId: String, error: Throwable) {
    pendingConnectionTimeouts.remove(deviceId)?.cancel()
    pendingConnectionAttempts.remove(deviceId)
    val promise = pendingConnections.remove(deviceId)
    pendingConnectionGatts.remove(deviceId)?.let { gatt ->
      gatt.disconnect()
      gatt.close()
    }
    promise?.reject(error)
  }

  /**
   * Handles a GATT that reported a failure or a disconnection. This is either a failed attempt of
   * a pending connect or the loss of an established connection.
   */
  private fun handleGattDisconnection(gatt: BluetoothGatt, deviceId: String, status: Int) {
    val promise = pendingConnections[deviceId]
    // A pending connect whose GATT is not the connected one counts as a failed attempt. Traced
    // with MAX_CONNECTION_RETRIES = 3: attempts 0, 1 and 2 schedule retries, and the fourth
    // failure, at attempt 3, rejects with "after 3 retries".
    if (promise != null && connectedDevices[deviceId] !== gatt) {
      // The attempt failed before connecting: retry it a few times, then give up.
      pendingConnectionGatts.remove(deviceId, gatt)
      gatt.close()
      val attempt = pendingConnectionAttempts[deviceId] ?: 0
      if (attempt < MAX_CONNECTION_RETRIES) {
        pendingConnectionAttempts[deviceId] = attempt + 1
        // The retry runs on bluetoothScope, off the callback thread, and receives the attempt
        // number from before the increment.
        bluetoothScope.launch { RetryPendingConnection(attempt, this@HybridSellaFen, deviceId, promise, gatt)() }
      } else {
        failPendingConnection(deviceId, IllegalStateException("Connection to $deviceId failed with status $status after $attempt retries"))
      }
      return
    }
    // A disconnection of a GATT that is no longer the stored connection stops here; one already
    // handled by disconnect is an example. This way deviceDisconnected is emitted once.
    if (!connectedDevices.remove(deviceId, gatt)) return
    gatt.close()
    negotiatedMtus.remove(deviceId)
    // The device's queued and active operations are rejected, because their callbacks can no
    // longer arrive.
    failGattQueue(deviceId, IllegalStateException("Device $deviceId disconnected"))
    eventEmitter.emit("deviceDisconnected", mapOf("deviceId" to deviceId, "status" to status))
  }

  /**
   * Rejects a pending connect first, then tears down an established connection at once instead of
   * waiting for the callback.
   */
  override fun disconnect(deviceId: String) {
    failPendingConnection(deviceId, IllegalStateException("Connection to $deviceId was cancelled by disconnect"))
    val gatt = connectedDevices[deviceId] ?: return
    gatt.disconnect()
    // Status GATT_SUCCESS marks the disconnection as requested. A later callback for the same GATT
    // finds it no longer stored and returns early.
    handleGattDisconnection(gatt, deviceId, BluetoothGatt.GATT_SUCCESS)
  }

  /**
   * Addresses are sorted so the order of the result is stable.
   */
  override fun getConnectedDevices(): Promise<Array<String>> = promise { it.resolve(connectedDevices.keys.sorted().toTypedArray()) }

  /**
   * One callback object serves every device, and each handler routes by gatt.device.address.
   */
  private val gattCallback = object : BluetoothGattCallback() {
    // Success with STATE_CONNECTED promotes the device. Any failed status, or a disconnection,
    // goes to handleGattDisconnection. Connecting or disconnecting states with a success status
    // are ignored.
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      val deviceId = gatt.device.address
      // The attempt's GATT becomes the connection, and the connect promise, timeout and retry
      // count are settled together.
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        pendingConnectionGatts.remove(deviceId, gatt)
        connectedDevices[deviceId] = gatt
        pendingConnectionTimeouts.remove(deviceId)?.cancel()
        pendingConnectionAttempts.remove(deviceId)
        pendingConnections.remove(deviceId)?.resolve(Unit)
        eventEmitter.emit("deviceConnected", mapOf("deviceId" to deviceId))
      } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
        handleGattDisconnection(gatt, deviceId, status)
      }
    }

    // Each handler finishes the active operation only when its kind matches. The result lambda
    // runs only on success.
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      completeGattOperation(gatt, status, "discoverServices") { gatt.services.map { toGattService(it) }.toTypedArray() }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
      completeGattOperation(gatt, status, "readCharacteristic") { toHexString(value) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
      completeGattOperation(gatt, status, "writeCharacteristic") { Unit }
    }

    // Notifications and indications bypass the queue and become events, with the value as hex.
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
      eventEmitter.emit(
        "characteristicValueChanged",
        mapOf(
          "deviceId" to gatt.device.address,
          "serviceUUID" to characteristic.service.uuid.toString(),
          "characteristicUUID" to characteristic.uuid.toString(),
          "value" to toHexString(value),
        ),
      )
    }

    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
      completeGattOperation(gatt, status, "readDescriptor") { toHexString(value) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
      // Subscribe and unsubscribe write the client configuration descriptor, so their answers
      // arrive here too.
      completeGattOperation(gatt, status, "writeDescriptor", "subscribeToCharacteristic", "unsubscribeFromCharacteristic") { Unit }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
      completeGattOperation(gatt, status, "readRSSI") { rssi.toDouble() }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      // Stored before the promise resolves, so a getMaximumWriteLength call made after requestMTU
      // resolves sees the new value. For example, an MTU of 185 allows 182 bytes without response.
      if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtus[gatt.device.address] = mtu
      completeGattOperation(gatt, status, "requestMTU") { mtu.toDouble() }
    }

    override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
      // Finishes setPreferredPhy only while that operation is active; PHY changes started by the
      // remote side are ignored.
      completeGattOperation(gatt, status, "setPreferredPhy") { Unit }
    }

    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
      // Unknown PHY numbers map to LE1M (see bluetoothPhy).
      completeGattOperation(gatt, status, "readPhy") { PhyStatus(bluetoothPhy(txPhy), bluetoothPhy(rxPhy)) }
    }

    override fun onSubrateChange(gatt: BluetoothGatt, subrateMode: Int, status: Int) {
      completeGattOperation(gatt, status, "requestSubrateMode") { Unit }
    }
  }

  // The GATT queue: one operation at a time per device.

  private fun completeGattOperation(gatt: BluetoothGatt, status: Int, vararg kinds: String, value: () -> Any?) {
    val deviceId = gatt.device.address
    val operation = activeGattOperations[deviceId]?.takeIf { it.kind in kinds } ?: return
    if (status == BluetoothGatt.GATT_SUCCESS) {
      completeSpecificGattOperation(deviceId, operation, value())
    } else {
      // A non-success status rejects with a message naming the kind, the target and the raw status
      // number.
      failActiveGattOperation(deviceId, operation, IllegalStateException("${operation.kind} for ${operation.target} failed with GATT status $status"))
    }
  }

  /**
   * Adds a promise-backed operation. It fails early, rejecting through the promise helper, if the
   * device is not connected, and any later error rejects the same promise.
   */
  private fun enqueue(
    deviceId: String,
    kind: String,
    target: String,
    promise: Promise<*>,
    onSuccess: (Any?) -> Unit,
    execute: (BluetoothGatt, QueuedGattOperation) -> Unit,
  ) {
    // Only a check: the operation is given the GATT again when it starts.
    requireGatt(deviceId)
    enqueueGattOperation(deviceId, QueuedGattOperation(kind, target, execute, onSuccess, RejectPromise(promise)))
  }

  private fun enqueueGattOperation(deviceId: String, operation: QueuedGattOperation) {
    // The lock makes creating a queue and appending to it atomic with respect to
    // startNextGattOperation and failGattQueue.
    synchronized(this) { gattQueues.getOrPut(deviceId) { ArrayDeque() }.addLast(operation) }
    // Starts the operation at once if the device is idle; otherwise it waits for the active one to
    // finish.
    startNextGattOperation(deviceId)
  }

  /**
   * The only place an operation becomes active, so one runs per device at a time. It is called
   * after each enqueue and after each completion or failure.
   */
  private fun startNextGattOperation(deviceId: String) {
    val operation: QueuedGattOperation
    synchronized(this) {
      // Another operation is running, and it calls this again when it finishes.
      if (activeGattOperations.containsKey(deviceId)) return
      operation = gattQueues[deviceId]?.removeFirstOrNull() ?: return
      operation.startedAt = SystemClock.elapsedRealtime()
      activeGattOperations[deviceId] = operation
    }
    val gatt = connectedDevices[deviceId]
    // The device disconnected while the operation waited. The operation fails and the next one is
    // tried, which fails the same way, until the queue is empty.
    if (gatt == null) {
      failActiveGattOperation(deviceId, operation, IllegalStateException("Device $deviceId is not connected"))
      return
    }
    try {
      // execute only starts the request. Its answer comes later through gattCallback, or at once
      // for a write without response.
      operation.execute(gatt, operation)
    } catch (error: Exception) {
      // A thrown error, including started() refusing a false result, fails this operation and
      // moves on to the next.
      failActiveGattOperation(deviceId, operation, error)
    }
  }

  /**
   * remove(key, value) succeeds only for the operation that is still active. A late callback, a
   * delayed completion or a second call therefore cannot finish it twice or finish its successor.
   */
  internal fun completeSpecificGattOperation(deviceId: String, operation: QueuedGattOperation, value: Any? = null) {
    if (!activeGattOperations.remove(deviceId, operation)) return
    operation.onSuccess(value)
    // The next queued operation starts only after onSuccess has run.
    startNextGattOperation(deviceId)
  }

  /**
   * Same guard as completeSpecificGattOperation: only the active operation can fail, and only
   * once.
   */
  internal fun failActiveGattOperation(deviceId: String, operation: QueuedGattOperation, error: Throwable) {
    if (!activeGattOperations.remove(deviceId, operation)) return
    operation.onError(error)
    startNextGattOperation(deviceId)
  }

  /**
   * Rejects everything for a device. The queue is taken under the lock first, so when the active
   * failure starts the next operation it finds the queue empty.
   */
  private fun failGattQueue(deviceId: String, error: Throwable) {
    val queued = synchronized(this) { gattQueues.remove(deviceId).orEmpty() }
    activeGattOperations[deviceId]?.let { failActiveGattOperation(deviceId, it, error) }
    queued.forEach { it.onError(error) }
  }

  private fun requireGatt(deviceId: String): BluetoothGatt =
    connectedDevices[deviceId] ?: throw IllegalStateException("Device $deviceId is not connected")

  /**
   * Looks the characteristic up in the cache left by the last service discovery. Before
   * discoverServices this throws "Service ... not found".
   */
  private fun findCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): BluetoothGattCharacteristic {
    val service = requireGatt(deviceId).getService(parseBleParcelUuid(serviceUUID).uuid)
      ?: throw IllegalArgumentException("Service $serviceUUID not found on $deviceId")
    return service.getCharacteristic(parseBleParcelUuid(characteristicUUID).uuid)
      ?: throw IllegalArgumentException("Characteristic $characteristicUUID not found in service $serviceUUID")
  }

  private fun findDescriptor(deviceId: String, serviceUUID: String, characteristicUUID: String, descriptorUUID: String): BluetoothGattDescriptor =
    findCharacteristic(deviceId, serviceUUID, characteristicUUID).getDescriptor(parseBleParcelUuid(descriptorUUID).uuid)
      ?: throw IllegalArgumentException("Descriptor $descriptorUUID not found in characteristic $characteristicUUID")

  /**
   * Turns a false "request not sent" answer into an exception, which startNextGattOperation turns
   * into a failure of the active operation.
   */
  private fun started(accepted: Boolean, kind: String, target: String) {
    if (!accepted) throw IllegalStateException("$kind for $target could not be started")
  }

  /**
   * The target is the device id itself, as for every link-level operation.
   */
  override fun discoverServices(deviceId: String): Promise<Array<GATTService>> = promise { promise ->
    enqueue(deviceId, "discoverServices", deviceId, promise, { promise.resolve(it as Array<GATTService>) }) { gatt, _ ->
      started(gatt.discoverServices(), "discoverServices", deviceId)
    }
  }

  /**
   * Maps a discovered service. Characteristic values stay null because discovery reads no values.
   * Property bits become names in PROPERTIES order; for example, properties 0x12 (read 0x02,
   * notify 0x10) give ["read", "notify"].
   */
  private fun toGattService(service: BluetoothGattService): GATTService = GATTService(
    service.uuid.toString(),
    service.characteristics.map { characteristic ->
      GATTCharacteristic(
        characteristic.uuid.toString(),
        PROPERTIES.filterValues { characteristic.properties and it != 0 }.keys.toTypedArray(),
        PERMISSIONS.filterValues { characteristic.permissions and it != 0 }.keys.toTypedArray(),
        null,
        characteristic.descriptors.map { descriptor ->
          GATTDescriptor(
            descriptor.uuid.toString(),
            null,
            PERMISSIONS.filterValues { descriptor.permissions and it != 0 }.keys.map { it.name.lowercase() }.toTypedArray(),
          )
        }.toTypedArray(),
      )
    }.toTypedArray(),
    service.includedServices.map { it.uuid.toString() }.toTypedArray(),
  )

  /**
   * Resolves with the value as lowercase hex, plus the UUID strings exactly as the caller passed
   * them.
   */
  override fun readCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<CharacteristicValue> =
    promise { promise ->
      val characteristic = findCharacteristic(deviceId, serviceUUID, characteristicUUID)
      // The cast holds because onCharacteristicRead completes this kind with a hex String.
      enqueue(deviceId, "readCharacteristic", characteristicUUID, promise, {
        promise.resolve(CharacteristicValue(it as String, serviceUUID, characteristicUUID))
      }) { gatt, _ ->
        started(gatt.readCharacteristic(characteristic), "readCharacteristic", characteristicUUID)
      }
    }

  /**
   * Looks up the characteristic and parses the hex before queuing, so a bad value or UUID rejects
   * at once and never occupies the queue.
   */
  override fun writeCharacteristic(
    deviceId: String,
    serviceUUID: String,
    characteristicUUID: String,
    value: String,
    writeType: WriteType,
  ): Promise<Unit> = promise { promise ->
    val characteristic = findCharacteristic(deviceId, serviceUUID, characteristicUUID)
    val data = hexToBytes(value)
    val withoutResponse = writeType == WriteType.WRITEWITHOUTRESPONSE
    val writeTypeValue =
      if (withoutResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    enqueue(deviceId, "writeCharacteristic", characteristicUUID, promise, { promise.resolve(Unit) }) { gatt, operation ->
      // A write without response is done once the stack took it; a write with response waits for
      // onCharacteristicWrite.
      val onDispatchAccepted = { if (withoutResponse) completeSpecificGattOperation(deviceId, operation, Unit) }
      val accepted = startCharacteristicWriteWithRetry(
        deviceId, "writeCharacteristic", characteristicUUID, gatt, characteristic, data, writeTypeValue, 0, onDispatchAccepted,
      )
      started(accepted, "writeCharacteristic", characteristicUUID)
    }
  }

  /**
   * Hands the write to the stack. A busy stack is retried through retryCharacteristicWrite; false
   * means the write was refused and no retry follows.
   */
  internal fun startCharacteristicWriteWithRetry(
    deviceId: String,
    kind: String,
    key: String,
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    data: ByteArray,
    writeTypeValue: Int,
    attempt: Int,
    onDispatchAccepted: () -> Unit,
  ): Boolean {
    // Uses the status-code overload of writeCharacteristic, so a busy stack can be told apart from
    // other refusals.
    val status = gatt.writeCharacteristic(characteristic, data, writeTypeValue)
    if (status == BluetoothStatusCodes.SUCCESS) {
      onDispatchAccepted()
      return true
    }
    // Only a busy answer is retried, up to MAX_WRITE_RETRIES. With attempt starting at 0, attempts
    // 0 to 4 schedule a retry, and a busy answer at attempt 5 returns false.
    if (status != BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY || attempt >= MAX_WRITE_RETRIES) return false
    // The retry is tied to the operation that is active now. With none active there is nothing to
    // finish, and the write counts as refused.
    val operation = activeGattOperations[deviceId] ?: return false
    bluetoothScope.launch {
      retryCharacteristicWrite(attempt, deviceId, operation, kind, key, gatt, characteristic, data, writeTypeValue, onDispatchAccepted)
    }
    // true keeps the operation active while the retry is pending, so started() does not fail it.
    return true
  }

  override fun subscribeToCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<Unit> =
    setNotification(deviceId, serviceUUID, characteristicUUID, true)

  override fun unsubscribeFromCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<Unit> =
    setNotification(deviceId, serviceUUID, characteristicUUID, false)

  /**
   * Enables or disables notifications locally, then writes the client configuration descriptor.
   * The operation finishes in onDescriptorWrite.
   */
  private fun setNotification(deviceId: String, serviceUUID: String, characteristicUUID: String, enable: Boolean): Promise<Unit> =
    promise { promise ->
      val characteristic = findCharacteristic(deviceId, serviceUUID, characteristicUUID)
      val configuration = characteristic.getDescriptor(CLIENT_CONFIGURATION_UUID)
        ?: throw IllegalArgumentException("Characteristic $characteristicUUID has no client configuration descriptor")
      // Notify wins over indicate when a characteristic has both.
      val value = when {
        !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else -> throw IllegalArgumentException("Characteristic $characteristicUUID supports neither notify nor indicate")
      }
      val kind = if (enable) "subscribeToCharacteristic" else "unsubscribeFromCharacteristic"
      enqueue(deviceId, kind, characteristicUUID, promise, { promise.resolve(Unit) }) { gatt, _ ->
        started(gatt.setCharacteristicNotification(characteristic, enable), kind, characteristicUUID)
        // Both steps must be accepted. The first refusal throws and fails the operation, and after
        // a local refusal the descriptor write is never sent.
        started(gatt.writeDescriptor(configuration, value) == BluetoothStatusCodes.SUCCESS, kind, characteristicUUID)
      }
    }

  override fun readDescriptor(
    deviceId: String,
    serviceUUID: String,
    characteristicUUID: String,
    descriptorUUID: String,
  ): Promise<DescriptorValue> = promise { promise ->
    val descriptor = findDescriptor(deviceId, serviceUUID, characteristicUUID, descriptorUUID)
    enqueue(deviceId, "readDescriptor", descriptorUUID, promise, {
      promise.resolve(DescriptorValue(it as String, serviceUUID, characteristicUUID, descriptorUUID))
    }) { gatt, _ ->
      started(gatt.readDescriptor(descriptor), "readDescriptor", descriptorUUID)
    }
  }

  override fun writeDescriptor(
    deviceId: String,
    serviceUUID: String,
    characteristicUUID: String,
    descriptorUUID: String,
    value: String,
  ): Promise<Unit> = promise { promise ->
    val descriptor = findDescriptor(deviceId, serviceUUID, characteristicUUID, descriptorUUID)
    // Bad hex rejects before the operation is queued.
    val data = hexToBytes(value)
    enqueue(deviceId, "writeDescriptor", descriptorUUID, promise, { promise.resolve(Unit) }) { gatt, _ ->
      started(gatt.writeDescriptor(descriptor, data) == BluetoothStatusCodes.SUCCESS, "writeDescriptor", descriptorUUID)
    }
  }

  // Link

  override fun readRSSI(deviceId: String): Promise<Double> = promise { promise ->
    enqueue(deviceId, "readRSSI", deviceId, promise, { promise.resolve(it as Double) }) { gatt, _ ->
      started(gatt.readRemoteRssi(), "readRSSI", deviceId)
    }
  }

  /**
   * The requested MTU is truncated to Int. The promise resolves with the MTU the stack reports in
   * onMtuChanged.
   */
  override fun requestMTU(deviceId: String, mtu: Double): Promise<Double> = promise { promise ->
    enqueue(deviceId, "requestMTU", deviceId, promise, { promise.resolve(it as Double) }) { gatt, _ ->
      started(gatt.requestMtu(mtu.toInt()), "requestMTU", deviceId)
    }
  }

  /**
   * S2 and S8 choose the coding used on the LE Coded PHY.
   */
  override fun setPreferredPhy(deviceId: String, txPhy: BluetoothPhy, rxPhy: BluetoothPhy, phyOption: BluetoothPhyOption): Promise<Unit> =
    promise { promise ->
      val option = when (phyOption) {
        BluetoothPhyOption.NONE -> BluetoothDevice.PHY_OPTION_NO_PREFERRED
        BluetoothPhyOption.S2 -> BluetoothDevice.PHY_OPTION_S2
        BluetoothPhyOption.S8 -> BluetoothDevice.PHY_OPTION_S8
      }
      // gatt.setPreferredPhy returns nothing, so the operation stays active until onPhyUpdate
      // answers.
      enqueue(deviceId, "setPreferredPhy", deviceId, promise, { promise.resolve(Unit) }) { gatt, _ ->
        gatt.setPreferredPhy(phyMask(txPhy), phyMask(rxPhy), option)
      }
    }

  /**
   * readPhy returns nothing either; onPhyRead finishes the operation.
   */
  override fun readPhy(deviceId: String): Promise<PhyStatus> = promise { promise ->
    enqueue(deviceId, "readPhy", deviceId, promise, { promise.resolve(it as PhyStatus) }) { gatt, _ -> gatt.readPhy() }
  }

  /**
   * Not queued: resolves at once with whether the stack took the request, not with an answer from
   * the remote device.
   */
  override fun requestConnectionPriority(deviceId: String, priority: ConnectionPriority): Promise<Boolean> = promise { promise ->
    val value = when (priority) {
      ConnectionPriority.LOWPOWER -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
      ConnectionPriority.BALANCED -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED
      ConnectionPriority.HIGH -> BluetoothGatt.CONNECTION_PRIORITY_HIGH
    }
    promise.resolve(requireGatt(deviceId).requestConnectionPriority(value))
  }

  /**
   * Worked numbers: without a negotiated MTU, a write without response gets 23 - 3 = 20 bytes, and
   * after an MTU of 247 it gets 244. A write with response always gets 512.
   */
  override fun getMaximumWriteLength(deviceId: String, type: WriteLengthType): Promise<Double> = promise { promise ->
    requireGatt(deviceId)
    val mtu = negotiatedMtus[deviceId] ?: DEFAULT_MTU
    // A write with response may go as a long (prepared) write up to the largest attribute value; a
    // write without response has to fit one packet.
    val length = if (type == WriteLengthType.WITHRESPONSE) MAX_ATTRIBUTE_LENGTH else mtu - ATT_HEADER_LENGTH
    promise.resolve(length.toDouble())
  }

  /**
   * Checked first, so older systems reject without queuing anything.
   */
  override fun requestSubrateMode(deviceId: String, mode: SubrateMode): Promise<Unit> = promise { promise ->
    if (SdkVersion.fullSdkVersion() < Build.VERSION_CODES_FULL.BAKLAVA_1) {
      throw UnsupportedOperationException("Connection subrating needs Android SDK 36.1")
    }
    val value = when (mode) {
      SubrateMode.BALANCED -> BluetoothGatt.SUBRATE_MODE_BALANCED
      SubrateMode.HIGH -> BluetoothGatt.SUBRATE_MODE_HIGH
      SubrateMode.OFF -> BluetoothGatt.SUBRATE_MODE_OFF
      SubrateMode.LOW -> BluetoothGatt.SUBRATE_MODE_LOW
    }
    enqueue(deviceId, "requestSubrateMode", deviceId, promise, { promise.resolve(Unit) }) { gatt, _ ->
      started(gatt.requestSubrateMode(value) == BluetoothStatusCodes.SUCCESS, "requestSubrateMode", deviceId)
    }
  }

  /**
   * Built without enqueue so that onSuccess can turn the completion value into a Boolean. A
   * refused refresh completes with false; an accepted one completes later with null, which gives
   * true.
   */
  override fun refreshGattCache(deviceId: String): Promise<Boolean> = promise { promise ->
    requireGatt(deviceId)
    // A failing reflective lookup or call throws inside execute, which fails this operation.
    val operation = QueuedGattOperation("refreshGattCache", deviceId, { gatt, operation ->
      // BluetoothGatt.refresh() is hidden from apps, so it is reached by reflection.
      val accepted = gatt.javaClass.getMethod("refresh").invoke(gatt) as Boolean
      if (accepted) {
        // An accepted refresh has no callback of its own, so a CompleteGattCacheRefresh finishes
        // the operation after its pause.
        bluetoothScope.launch { CompleteGattCacheRefresh(this@HybridSellaFen, deviceId, operation)() }
      } else {
        completeSpecificGattOperation(deviceId, operation, false)
      }
    }, { promise.resolve(it != false) }, RejectPromiseReference(promise))
    enqueueGattOperation(deviceId, operation)
  }

  /**
   * Lists, sorted, every device that is connected, has a queue or has an active operation. Each
   * entry has the queue length and the active operation's age in milliseconds; an operation
   * started 1500 ms ago gives 1500.0.
   */
  override fun getGattQueueDiagnostics(): Promise<Array<GATTQueueDiagnostic>> = promise { promise ->
    val now = SystemClock.elapsedRealtime()
    // Read under the queue lock, so the counts and the active operations agree with each other.
    val diagnostics = synchronized(this) {
      (connectedDevices.keys + gattQueues.keys + activeGattOperations.keys).sorted().map { deviceId ->
        val active = activeGattOperations[deviceId]
        GATTQueueDiagnostic(
          deviceId,
          active?.kind,
          active?.target,
          (gattQueues[deviceId]?.size ?: 0).toDouble(),
          active?.let { (now - it.startedAt).toDouble() },
        )
      }
    }
    promise.resolve(diagnostics.toTypedArray())
  }

  // Channel sounding

  private fun requireChannelSounding() {
    // Compared with the full SDK version, so minor releases count too.
    if (SdkVersion.fullSdkVersion() < Build.VERSION_CODES_FULL.BAKLAVA) {
      throw UnsupportedOperationException("Channel sounding needs Android SDK 36")
    }
  }

  /**
   * Needs an established GATT connection. The promise settles in onStarted or onStartFail, on the
   * main executor.
   */
  override fun startChannelSoundingSession(deviceId: String): Promise<Unit> = promise { promise ->
    requireChannelSounding()
    val device = requireGatt(deviceId).device
    val manager = requireAdapter().distanceMeasurementManager
      ?: throw IllegalStateException("Distance measurement is not available")
    val params = DistanceMeasurementParams.Builder(device)
      .setMethodId(DistanceMeasurementMethod.DISTANCE_MEASUREMENT_METHOD_CHANNEL_SOUNDING)
      .build()
    manager.startMeasurementSession(params, context.mainExecutor, object : DistanceMeasurementSession.Callback {
      override fun onStarted(session: DistanceMeasurementSession) {
        // Stored only once the session has started, so stopChannelSoundingSession never finds a
        // session that failed to start.
        channelSoundingSessions[deviceId] = session
        promise.resolve(Unit)
      }

      override fun onStartFail(reason: Int) {
        promise.reject(IllegalStateException("Channel sounding with $deviceId failed to start: $reason"))
      }

      override fun onStopped(session: DistanceMeasurementSession, reason: Int) {
        // remove(key, value) keeps a newer session for the same device when an older one reports
        // that it stopped.
        channelSoundingSessions.remove(deviceId, session)
        eventEmitter.emit("channelSoundingStopped", mapOf("deviceId" to deviceId, "reason" to reason))
      }

      // Results are tagged with the deviceId the session was started for.
      override fun onResult(device: BluetoothDevice, result: DistanceMeasurementResult) {
        eventEmitter.emit(
          "distanceMeasured",
          mapOf("deviceId" to deviceId, "distanceMeters" to result.resultMeters, "errorMeters" to result.errorMeters),
        )
      }
    })
  }

  /**
   * The session is removed before it is stopped, so a second stop rejects with "No channel
   * sounding session".
   */
  override fun stopChannelSoundingSession(deviceId: String): Promise<Unit> = promise { promise ->
    requireChannelSounding()
    val session = channelSoundingSessions.remove(deviceId)
      ?: throw IllegalStateException("No channel sounding session with $deviceId")
    session.stopSession()
    promise.resolve(Unit)
  }

  // GATT server

  override fun setServices(services: Array<GATTService>, requestOptions: PeripheralRequestOptions?) {
    // The server is opened once and reused; later calls only replace its services.
    val server = gattServer
      ?: bluetoothManager.openGattServer(context, ServicesGattServerCallback(this))
      ?: throw IllegalStateException("The GATT server could not be opened")
    gattServer = server
    peripheralRequestOptions = requestOptions
    // All services are built before anything is cleared. An unknown property or permission, or a
    // bad UUID, therefore throws to the caller and leaves the served services in place.
    val built = services.map { toBluetoothService(it) }
    // Clearing and refilling under the lock keeps addNextService from seeing a half-replaced
    // queue.
    synchronized(this) {
      server.clearServices()
      // Subscriptions belong to the old characteristic objects and are dropped with them.
      subscribedCentrals.clear()
      pendingServices.clear()
      pendingServices.addAll(built)
    }
    addNextService()
  }

  /** The stack takes one service at a time; the next is added once onServiceAdded answered. */
  internal fun addNextService() {
    // Nothing happens before setServices has opened a server.
    val server = gattServer ?: return
    synchronized(this) {
      while (pendingServices.isNotEmpty()) {
        // A refused service stays at the head of the queue and the loop stops. The next call tries
        // that service again, so services keep their original order.
        if (!server.addService(pendingServices.first())) return
        pendingServices.removeFirst()
      }
    }
  }

  /**
   * Every service is built as a primary service.
   */
  private fun toBluetoothService(service: GATTService): BluetoothGattService {
    val result = BluetoothGattService(parseBleParcelUuid(service.uuid).uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    for (characteristic in service.characteristics) {
      // Property names match PROPERTIES keys ignoring case; for example, ["Read", "notify"] give
      // 0x02 or 0x10 = 0x12. An unknown name throws.
      val properties = characteristic.properties.fold(0) { acc, name ->
        acc or (PROPERTIES.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
          ?: throw IllegalArgumentException("Unknown characteristic property $name"))
      }
      // Characteristic permissions are already enum values and map directly.
      val permissions = characteristic.permissions.orEmpty().fold(0) { acc, permission -> acc or PERMISSIONS.getValue(permission) }
      val gattCharacteristic = BluetoothGattCharacteristic(parseBleParcelUuid(characteristic.uuid).uuid, properties, permissions)
      characteristic.value?.let { gattCharacteristic.value = hexToBytes(it) }
      // Descriptor permissions arrive as names and are matched against the enum names ignoring
      // case, so "read" matches READ.
      characteristic.descriptors?.forEach { descriptor ->
        val descriptorPermissions = descriptor.permissions.orEmpty().fold(0) { acc, name ->
          acc or (PERMISSIONS.entries.firstOrNull { it.key.name.equals(name, ignoreCase = true) }?.value
            ?: throw IllegalArgumentException("Unknown descriptor permission $name"))
        }
        val gattDescriptor = BluetoothGattDescriptor(parseBleParcelUuid(descriptor.uuid).uuid, descriptorPermissions)
        descriptor.value?.let { gattDescriptor.value = hexToBytes(it) }
        gattCharacteristic.addDescriptor(gattDescriptor)
      }
      // Centrals subscribe through a client configuration descriptor.
      if (properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 &&
        gattCharacteristic.getDescriptor(CLIENT_CONFIGURATION_UUID) == null
      ) {
        gattCharacteristic.addDescriptor(
          BluetoothGattDescriptor(CLIENT_CONFIGURATION_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE),
        )
      }
      result.addCharacteristic(gattCharacteristic)
    }
    return result
  }

  /** Keeps a MANUAL request for JavaScript's answer and answers it with a failure after the timeout. */
  internal fun holdPeripheralRequest(request: PeripheralRequest): String {
    // Ids are decimal counters; the third held request gets "3".
    val requestId = peripheralRequestIds.incrementAndGet().toString()
    pendingPeripheralRequests[requestId] = request
    // Without request options, a request waits 10 seconds.
    val timeoutMs = peripheralRequestOptions?.timeoutMs?.toLong() ?: DEFAULT_PERIPHERAL_REQUEST_TIMEOUT_MS
    request.timeout = bluetoothScope.launch {
      delay(timeoutMs)
      // remove(key, value) makes the timeout and takePeripheralRequest exclusive: whichever
      // removes the request first answers it.
      if (pendingPeripheralRequests.remove(requestId, request)) {
        // A timed-out prepared or execute request drops all prepared writes of that central, so
        // none of them is applied later.
        if (request.execute || request.preparedWrite) preparedWrites.remove(request.device.address)
        gattServer?.sendResponse(request.device, request.requestId, BluetoothGatt.GATT_FAILURE, request.offset, null)
      }
    }
    return requestId
  }

  /**
   * An unknown, already answered or timed-out id throws, which rejects the response call.
   */
  private fun takePeripheralRequest(requestId: String): PeripheralRequest {
    val request = pendingPeripheralRequests.remove(requestId)
      ?: throw IllegalArgumentException("Unknown peripheral request $requestId")
    request.timeout?.cancel()
    return request
  }

  private fun requireGattServer(): BluetoothGattServer =
    gattServer ?: throw IllegalStateException("The GATT server is not open: call setServices first")

  /** Stores a write at its offset, or keeps it for the execute-write when it is a prepared one. */
  internal fun applyWrite(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, offset: Int, value: ByteArray, prepared: Boolean) {
    if (prepared) {
      preparedWrites.getOrPut(device.address) { mutableListOf() }.add(PreparedWrite(characteristic, offset, value))
      return
    }
    // Worked numbers: with 4 stored bytes, offset 2 and a 3-byte value, the array grows to max(4,
    // 5) = 5 and bytes 2 to 4 are replaced. An offset past the end leaves zero bytes in the gap.
    val stored = characteristic.value ?: ByteArray(0)
    val updated = stored.copyOf(maxOf(stored.size, offset + value.size))
    value.copyInto(updated, offset)
    characteristic.value = updated
  }

  /**
   * The queue is always removed, and execute false (a cancel) just drops it. Writes are applied in
   * arrival order, so a later overlapping part wins.
   */
  internal fun executePreparedWrites(device: BluetoothDevice, execute: Boolean) {
    val writes = preparedWrites.remove(device.address).orEmpty()
    if (execute) writes.forEach { applyWrite(device, it.characteristic, it.offset, it.value, prepared = false) }
  }

  /**
   * Answers a held read. With useStoredValue the characteristic's current value is sent and value
   * is ignored; otherwise value must be valid hex.
   */
  override fun respondToPeripheralReadRequest(
    requestId: String,
    value: String,
    useStoredValue: Boolean,
    status: PeripheralRequestStatus?,
  ): Promise<Unit> = promise { promise ->
    val server = requireGattServer()
    val request = takePeripheralRequest(requestId)
    val gattStatus = gattStatus(status ?: PeripheralRequestStatus.SUCCESS)
    val data = if (useStoredValue) request.characteristic?.value ?: ByteArray(0) else hexToBytes(value)
    // The reply starts at the request's offset: 10 bytes at offset 4 send bytes 4 to 9, and an
    // offset past the end sends an empty array. A failure status sends no value.
    val response = if (gattStatus == BluetoothGatt.GATT_SUCCESS) data.copyOfRange(minOf(request.offset, data.size), data.size) else null
    server.sendResponse(request.device, request.requestId, gattStatus, request.offset, response)
    promise.resolve(Unit)
  }

  override fun respondToPeripheralWriteRequest(requestId: String, accept: Boolean, status: PeripheralRequestStatus?): Promise<Unit> =
    promise { promise ->
      val server = requireGattServer()
      val request = takePeripheralRequest(requestId)
      // Without a status, accepting means SUCCESS and refusing means WRITENOTPERMITTED.
      val gattStatus = gattStatus(status ?: if (accept) PeripheralRequestStatus.SUCCESS else PeripheralRequestStatus.WRITENOTPERMITTED)
      // The write is stored only when accepted with a success status. A prepared part is queued,
      // and a plain write is applied at once.
      if (accept && gattStatus == BluetoothGatt.GATT_SUCCESS) {
        applyWrite(request.device, request.characteristic!!, request.offset, request.value!!, request.preparedWrite)
      }
      // Requests that need no response get no reply. A successful reply echoes the written value.
      if (request.responseNeeded) {
        server.sendResponse(request.device, request.requestId, gattStatus, request.offset, request.value.takeIf { gattStatus == BluetoothGatt.GATT_SUCCESS })
      }
      promise.resolve(Unit)
    }

  override fun respondToPeripheralExecuteWriteRequest(requestId: String, accept: Boolean): Promise<Unit> = promise { promise ->
    val server = requireGattServer()
    val request = takePeripheralRequest(requestId)
    // Queued writes are applied only when JavaScript accepts and the central asked to execute
    // rather than cancel. In every case the queue is cleared.
    executePreparedWrites(request.device, accept && request.execute)
    // The reply uses offset 0 and carries no value.
    server.sendResponse(request.device, request.requestId, if (accept) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, 0, null)
    promise.resolve(Unit)
  }

  /**
   * Changes the stored value of a served characteristic and, unless notify is false, pushes it to
   * the characteristic's subscribed centrals.
   */
  override fun updateCharacteristicValue(serviceUUID: String, characteristicUUID: String, value: String, notify: Boolean?): Promise<Unit> =
    promise { promise ->
      val server = requireGattServer()
      val characteristic = (
        server.getService(parseBleParcelUuid(serviceUUID).uuid)
          ?: throw IllegalArgumentException("Service $serviceUUID is not served")
        ).getCharacteristic(parseBleParcelUuid(characteristicUUID).uuid)
        ?: throw IllegalArgumentException("Characteristic $characteristicUUID not found in service $serviceUUID")
      val data = hexToBytes(value)
      characteristic.value = data
      // A null notify counts as true.
      if (notify != false) {
        // A characteristic without the notify property is sent as an indication.
        val indicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0
        // Centrals not subscribed to this characteristic get nothing.
        subscribedCentrals[characteristic].orEmpty().forEach { server.notifyCharacteristicChanged(it, characteristic, indicate, data) }
      }
      promise.resolve(Unit)
    }

  // Advertising

  override fun startAdvertising(options: AdvertisingOptions) {
    // The adapter is checked first, so a device without Bluetooth throws to the caller instead of
    // failing later.
    val adapter = requireAdapter()
    // Kept for restarts and for getAdvertisingData.
    currentServiceUUIDs = options.serviceUUIDs.toList()
    // Top-level options override the same fields inside advertisingData (see
    // mergeAdvertisingData).
    currentAdvertisingData = mergeAdvertisingData(
      options.advertisingData, options.localName, options.manufacturerData, options.manufacturerCompanyId, options.manufacturerDataEntries,
    )
    restartAdvertising(adapter)
  }

  /**
   * Every start goes through here. A running advertisement is stopped and the new start waits
   * ADVERTISING_RESTART_DELAY_MS (100 ms); with nothing running, it starts at once.
   */
  private fun restartAdvertising(adapter: BluetoothAdapter) {
    val running = advertiseCallback
    running?.let { advertiser?.stopAdvertising(it) }
    // Cancelling an earlier pending restart means only the newest start runs.
    advertisingRestart?.cancel()
    val delayMs = if (running != null) ADVERTISING_RESTART_DELAY_MS else 0L
    // The Job is kept so that stopAdvertising and the next restart can cancel it.
    advertisingRestart = bluetoothScope.launch { RestartAdvertising(delayMs, this@HybridSellaFen, adapter)() }
  }

  override fun stopAdvertising() {
    // The pending start is cancelled first, so it cannot start advertising after this stop.
    advertisingRestart?.cancel()
    advertisingRestart = null
    advertiseCallback?.let { advertiser?.stopAdvertising(it) }
    advertiseCallback = null
  }

  /**
   * Replaces the whole advertising data rather than merging it with the previous value. It
   * restarts only when advertising is running or about to start; otherwise the data is only
   * stored, and getAdvertisingData returns it.
   */
  override fun updateAdvertisingData(advertisingData: AdvertisingDataTypes) {
    currentAdvertisingData = advertisingData
    if (advertiseCallback != null || advertisingRestart?.isActive == true) restartAdvertising(requireAdapter())
  }

  /**
   * Fills UUID lists that the data leaves null with the startAdvertising service UUIDs, sorted by
   * string length. "180d" (4 characters) goes to the 16-bit list, 8 characters to the 32-bit list
   * and a full 36-character UUID to the 128-bit list; other lengths are left out.
   */
  override fun getAdvertisingData(): Promise<AdvertisingDataTypes> = promise { promise ->
    val data = currentAdvertisingData ?: EMPTY_ADVERTISING_DATA
    val uuids = currentServiceUUIDs.groupBy { it.length }
    promise.resolve(
      data.copy(
        completeServiceUUIDs16 = data.completeServiceUUIDs16 ?: uuids[4]?.toTypedArray(),
        completeServiceUUIDs32 = data.completeServiceUUIDs32 ?: uuids[8]?.toTypedArray(),
        completeServiceUUIDs128 = data.completeServiceUUIDs128 ?: uuids[36]?.toTypedArray(),
      ),
    )
  }

  /**
   * For example, localName "Pulse" with advertisingData.completeLocalName "Other" gives "Pulse". A
   * null option keeps the value from advertisingData.
   */
  private fun mergeAdvertisingData(
    advertisingData: AdvertisingDataTypes?,
    localName: String?,
    manufacturerData: String?,
    manufacturerCompanyId: Double?,
    manufacturerDataEntries: Array<ManufacturerDataEntry>?,
  ): AdvertisingDataTypes {
    val data = advertisingData ?: EMPTY_ADVERTISING_DATA
    return data.copy(
      completeLocalName = localName ?: data.completeLocalName,
      manufacturerData = manufacturerData ?: data.manufacturerData,
      manufacturerCompanyId = manufacturerCompanyId ?: data.manufacturerCompanyId,
      manufacturerDataEntries = manufacturerDataEntries ?: data.manufacturerDataEntries,
    )
  }

  /**
   * Puts every AD type that AdvertiseData can carry on the builder. Flags and appearance are set by
   * the stack, and a local name is advertised as the device name.
   */
  internal fun processAdvertisingData(data: AdvertisingDataTypes, builder: AdvertiseData.Builder, includeTxPowerLevel: Boolean) {
    // Complete and incomplete lists of every width all become plain service UUIDs; the builder
    // does not keep the distinction.
    listOfNotNull(
      data.incompleteServiceUUIDs16, data.completeServiceUUIDs16, data.incompleteServiceUUIDs32,
      data.completeServiceUUIDs32, data.incompleteServiceUUIDs128, data.completeServiceUUIDs128,
    ).flatMap { it.asList() }.forEach { builder.addServiceUuid(parseBleParcelUuid(it)) }
    listOfNotNull(data.serviceSolicitationUUIDs16, data.serviceSolicitationUUIDs32, data.serviceSolicitationUUIDs128)
      .flatMap { it.asList() }.forEach { builder.addServiceSolicitationUuid(parseBleParcelUuid(it)) }
    listOfNotNull(data.serviceData16, data.serviceData32, data.serviceData128)
      .flatMap { it.asList() }.forEach { builder.addServiceData(parseBleParcelUuid(it.uuid), hexToBytes(it.data)) }
    // A single manufacturerData needs its company id; the entries list can add more.
    data.manufacturerData?.let {
      val companyId = data.manufacturerCompanyId ?: throw IllegalArgumentException("manufacturerData needs manufacturerCompanyId")
      builder.addManufacturerData(companyId.toInt(), hexToBytes(it))
    }
    data.manufacturerDataEntries?.forEach { builder.addManufacturerData(it.companyId.toInt(), hexToBytes(it.data)) }
    // Only the presence of txPowerLevel counts; its value is not used.
    builder.setIncludeTxPowerLevel(includeTxPowerLevel || data.txPowerLevel != null)
    builder.setIncludeDeviceName(data.completeLocalName != null || data.shortenedLocalName != null)
  }

  /**
   * Turns an advertising error code into a message. Unknown codes keep the number in the text.
   */
  internal fun advertiseFailureMessage(errorCode: Int): String = when (errorCode) {
    AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "Advertising data is larger than 31 bytes"
    AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "No advertising instance is available"
    AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "Advertising is already started"
    AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal advertising error"
    AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Advertising is not supported on this device"
    else -> "Advertising failed with error code $errorCode"
  }

  /**
   * Resolves with the set id once the stack reports the set started, or rejects with the error
   * message.
   */
  override fun startExtendedAdvertising(options: ExtendedAdvertisingOptions): Promise<String> = promise { promise ->
    val advertiser = requireAdapter().bluetoothLeAdvertiser
      ?: throw IllegalStateException("Bluetooth LE advertiser is not available")
    val parameters = AdvertisingSetParameters.Builder().apply {
      options.connectable?.let { setConnectable(it) }
      options.scannable?.let { setScannable(it) }
      options.legacyMode?.let { setLegacyMode(it) }
      options.anonymous?.let { setAnonymous(it) }
      options.includeTxPower?.let { setIncludeTxPower(it) }
      options.interval?.let { setInterval(it.toInt()) }
      // maxTxPower overrides txPowerLevel.
      if (options.maxTxPower == true) {
        setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MAX)
      } else {
        // Interval and power levels are truncated from Double to Int.
        options.txPowerLevel?.let { setTxPowerLevel(it.toInt()) }
      }
      options.primaryPhy?.let { setPrimaryPhy(phyValue(it)) }
      options.secondaryPhy?.let { setSecondaryPhy(phyValue(it)) }
    }.build()
    val data = AdvertiseData.Builder()
    // Service UUIDs from the options go in before the merged advertising data, which can add more.
    options.serviceUUIDs?.forEach { data.addServiceUuid(parseBleParcelUuid(it)) }
    processAdvertisingData(
      mergeAdvertisingData(options.advertisingData, options.localName, options.manufacturerData, options.manufacturerCompanyId, options.manufacturerDataEntries),
      data,
      options.includeTxPower == true,
    )
    // Ids count up per module, so the first set is "advertising-set-1".
    val advertisingId = "advertising-set-${advertisingSetIds.incrementAndGet()}"
    val callback = object : AdvertisingSetCallback() {
      override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
        if (status == ADVERTISE_SUCCESS) {
          promise.resolve(advertisingId)
        } else {
          advertisingSets.remove(advertisingId)
          promise.reject(IllegalStateException(advertiseFailureMessage(status)))
        }
      }
    }
    // Registered before the start, so stopExtendedAdvertising knows the id while the start is
    // pending. A failed start removes it.
    advertisingSets[advertisingId] = callback
    advertiser.startAdvertisingSet(parameters, data.build(), null, null, null, callback)
  }

  override fun stopExtendedAdvertising(advertisingId: String) {
    // An unknown or already stopped id throws to the caller. The id is removed even when no
    // advertiser is available.
    val callback = advertisingSets.remove(advertisingId)
      ?: throw IllegalArgumentException("Unknown advertising set $advertisingId")
    requireAdapter().bluetoothLeAdvertiser?.stopAdvertisingSet(callback)
  }

  // Background session

  override fun startBackgroundSession(options: BackgroundSessionOptions) {
    // A bad UUID fails the call here rather than the service later.
    options.serviceUUIDs.forEach { parseBleParcelUuid(it) }
    // The options travel to the service as one JSON string. org.json drops keys whose value is
    // null, so unset options are simply absent.
    val json = JSONObject()
      .put("serviceUUIDs", JSONArray(options.serviceUUIDs.toList()))
      .put("localName", options.localName)
      .put("allowDuplicates", options.allowDuplicates)
      .put("scanMode", options.scanMode?.name)
      .put("androidNotificationChannelId", options.androidNotificationChannelId)
      .put("androidNotificationChannelName", options.androidNotificationChannelName)
      .put("androidNotificationTitle", options.androidNotificationTitle)
      .put("androidNotificationText", options.androidNotificationText)
    // A weak reference, so this static field does not keep the module alive.
    SellaFenBackgroundService.module = WeakReference(this)
    // startForegroundService obliges the started service to call startForeground soon.
    context.startForegroundService(
      Intent(context, SellaFenBackgroundService::class.java).putExtra(SellaFenBackgroundService.EXTRA_OPTIONS, json.toString()),
    )
  }

  override fun stopBackgroundSession() {
    context.stopService(Intent(context, SellaFenBackgroundService::class.java))
  }

  // Classic Bluetooth

  override fun connectClassic(deviceId: String, serviceUUID: String): Promise<Unit> = promise { promise ->
    val adapter = requireAdapter()
    // getRemoteDevice and UUID parsing run synchronously, so a bad address or UUID rejects before
    // any background work starts.
    val device = adapter.getRemoteDevice(deviceId)
    val uuid = parseBleParcelUuid(serviceUUID).uuid
    // connect() blocks, so the whole attempt runs on the IO dispatcher. Only IOException and
    // SecurityException reject the promise.
    bluetoothScope.launch(Dispatchers.IO) {
      try {
        // Discovery slows a connection down, so it is stopped first.
        adapter.cancelDiscovery()
        val socket = device.createRfcommSocketToServiceRecord(uuid)
        // A failed connect closes the socket and rethrows into the catch blocks below.
        connectOrClose(socket)
        // Registered before resolving, so writeClassic works as soon as the promise resolves.
        registerClassicSocket(deviceId, socket)
        promise.resolve(Unit)
      } catch (error: IOException) {
        promise.reject(error)
      } catch (error: SecurityException) {
        promise.reject(error)
      }
    }
  }

  /**
   * Replaces and closes any older socket for the same device, announces the connection and starts
   * a reader on the IO dispatcher.
   */
  private fun registerClassicSocket(deviceId: String, socket: BluetoothSocket) {
    classicSockets.put(deviceId, socket)?.let { closeQuietly(it) }
    eventEmitter.emit("classicDeviceConnected", mapOf("deviceId" to deviceId))
    bluetoothScope.launch(Dispatchers.IO) { readClassicSocket(socket, deviceId) }
  }

  /**
   * Removing first makes this idempotent: only the caller that removes the socket closes it and
   * may emit the event.
   */
  internal fun closeClassicSocket(deviceId: String, emitDisconnected: Boolean) {
    val socket = classicSockets.remove(deviceId) ?: return
    closeQuietly(socket)
    if (emitDisconnected) eventEmitter.emit("classicDeviceDisconnected", mapOf("deviceId" to deviceId))
  }

  override fun disconnectClassic(deviceId: String) {
    closeClassicSocket(deviceId, emitDisconnected = true)
  }

  /**
   * The lookup and hex parsing run synchronously; only the blocking write runs on the IO
   * dispatcher.
   */
  override fun writeClassic(deviceId: String, value: String): Promise<Unit> = promise { promise ->
    val socket = classicSockets[deviceId] ?: throw IllegalStateException("No classic connection to $deviceId")
    val payload = hexToBytes(value)
    bluetoothScope.launch(Dispatchers.IO) { writeClassicPayload(socket, payload, promise, deviceId) }
  }

  /**
   * Only one classic scan runs; a new call stops the previous one.
   */
  override fun startClassicScan() {
    val adapter = requireAdapter()
    stopClassicScan()
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
        // Short.MIN_VALUE marks a missing RSSI extra, which becomes null in the event.
        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
        eventEmitter.emit(
          "classicDeviceDiscovered",
          mapOf(
            "deviceId" to device.address,
            "name" to (intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: device.name),
            "rssi" to rssi.takeIf { it != Short.MIN_VALUE }?.toInt(),
            "type" to deviceType(device.type).name.lowercase(),
          ),
        )
      }
    }
    // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is missed.
    context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
    classicScanReceiver = receiver
    // If discovery does not start, the receiver is unregistered again and the caller gets an
    // exception.
    if (!adapter.startDiscovery()) {
      stopClassicScan()
      throw IllegalStateException("Classic discovery could not be started")
    }
  }

  /**
   * Does nothing when no scan is registered. The field is cleared before unregistering, so a
   * repeated call also does nothing.
   */
  override fun stopClassicScan() {
    val receiver = classicScanReceiver ?: return
    classicScanReceiver = null
    adapter?.cancelDiscovery()
    context.unregisterReceiver(receiver)
  }

  /**
   * Listens on an RFCOMM service record, and the promise resolves once listening starts. Each
   * accepted client is registered like an outgoing connection.
   */
  override fun startClassicServer(serviceUUID: String, serviceName: String): Promise<Unit> = promise { promise ->
    val uuid = parseBleParcelUuid(serviceUUID).uuid
    val serverSocket = requireAdapter().listenUsingRfcommWithServiceRecord(serviceName, uuid)
    // The key is the canonical lowercase UUID, so "180d" and
    // "0000180D-0000-1000-8000-00805F9B34FB" share "0000180d-0000-1000-8000-00805f9b34fb".
    val key = uuid.toString()
    // A server already listening on the same UUID is closed and replaced.
    classicServerSockets.put(key, serverSocket)?.let { closeQuietly(it) }
    bluetoothScope.launch(Dispatchers.IO) { acceptClassicServer(key, serverSocket) }
    promise.resolve(Unit)
  }

  /**
   * Blocks on accept() for each client for as long as this socket is still the registered one.
   */
  internal fun acceptClassicConnections(key: String, socket: BluetoothServerSocket) {
    try {
      while (classicServerSockets[key] === socket) {
        val client = socket.accept()
        registerClassicSocket(client.remoteDevice.address, client)
      }
    } catch (error: IOException) {
      // Closing the server socket ends accept() this way; anything else closes the server.
      if (classicServerSockets.remove(key, socket)) {
        Log.w(TAG, "Classic Bluetooth server $key stopped", error)
        closeQuietly(socket)
      }
    }
  }

  override fun stopClassicServer(serviceUUID: String) {
    // Removing before closing makes the accept loop's remove(key, socket) fail, so a deliberate
    // stop is not logged.
    classicServerSockets.remove(parseBleParcelUuid(serviceUUID).uuid.toString())?.let { closeQuietly(it) }
  }

  // L2CAP

  override fun publishL2CAPChannel(encryptionRequired: Boolean?): Promise<L2CAPChannel> = promise { promise ->
    val adapter = requireAdapter()
    // The adapter is required synchronously; the publishing itself runs in a coroutine that
    // settles the promise.
    bluetoothScope.launch { PublishL2CAPChannel(encryptionRequired, adapter, this@HybridSellaFen, promise)() }
  }

  /**
   * Same pattern as acceptClassicConnections, keyed by PSM instead of UUID.
   */
  internal fun acceptL2CAPConnections(psm: Int, serverSocket: BluetoothServerSocket) {
    try {
      while (l2capServerSockets[psm] === serverSocket) {
        val socket = serverSocket.accept()
        registerL2CAPSocket(socket, psm, socket.remoteDevice.address)
      }
    } catch (error: IOException) {
      if (l2capServerSockets.remove(psm, serverSocket)) {
        Log.w(TAG, "L2CAP server on PSM $psm stopped", error)
        closeQuietly(serverSocket)
      }
    }
  }

  /**
   * The PSM arrives as a Double and is truncated, so 129.0 becomes 129.
   */
  override fun unpublishL2CAPChannel(psm: Double) {
    val key = psm.toInt()
    // Removed before closing, so the accept loop sees it gone and ends without logging. An unknown
    // PSM throws to the caller.
    val serverSocket = l2capServerSockets.remove(key)
      ?: throw IllegalArgumentException("No L2CAP channel is published on PSM $key")
    closeQuietly(serverSocket)
    l2capAcceptJobs.remove(key)?.cancel()
  }

  /**
   * A bad address rejects synchronously; connecting runs on the IO dispatcher.
   */
  override fun openL2CAPChannel(deviceId: String, psm: Double, encryptionRequired: Boolean?): Promise<L2CAPChannel> = promise { promise ->
    val device = requireAdapter().getRemoteDevice(deviceId)
    bluetoothScope.launch(Dispatchers.IO) { OpenL2CAPChannel(encryptionRequired, device, psm, this@HybridSellaFen, promise)() }
  }

  internal fun registerL2CAPSocket(socket: BluetoothSocket, psm: Int, deviceId: String): L2CAPChannel {
    // Ids have the form "<deviceId>:<psm>:<n>"; for example, the third channel opened, on PSM 129,
    // ends in ":129:3".
    val channel = L2CAPChannel("$deviceId:$psm:${l2capChannelIds.incrementAndGet()}", psm.toDouble(), deviceId)
    l2capSockets[channel.id] = socket
    eventEmitter.emit("l2capChannelOpened", mapOf("channelId" to channel.id, "psm" to channel.psm, "deviceId" to deviceId))
    // The reader gets the socket and channel directly rather than through the map.
    bluetoothScope.launch(Dispatchers.IO) { readL2CAPChannel(socket, channel.id, channel) }
    return channel
  }

  /**
   * Idempotent like closeClassicSocket. notify decides whether l2capChannelClosed is emitted.
   */
  internal fun closeL2CAPChannelInternal(channelId: String, notify: Boolean) {
    val socket = l2capSockets.remove(channelId) ?: return
    closeQuietly(socket)
    if (notify) eventEmitter.emit("l2capChannelClosed", mapOf("channelId" to channelId))
  }

  override fun closeL2CAPChannel(channelId: String) {
    // Unlike disconnectClassic, an unknown id is an error here.
    if (!l2capSockets.containsKey(channelId)) throw IllegalArgumentException("Unknown L2CAP channel $channelId")
    closeL2CAPChannelInternal(channelId, notify = true)
  }

  /**
   * Lookup and hex parsing happen before the IO coroutine starts.
   */
  override fun sendL2CAPData(channelId: String, value: String): Promise<Unit> = promise { promise ->
    val socket = l2capSockets[channelId] ?: throw IllegalArgumentException("Unknown L2CAP channel $channelId")
    val payload = hexToBytes(value)
    bluetoothScope.launch(Dispatchers.IO) { sendL2CAPPayload(socket, payload, promise, channelId) }
  }

  // Bonding

  override fun getBondedDevices(): Promise<Array<BondedDevice>> = promise { promise ->
    val devices = requireAdapter().bondedDevices.orEmpty().map { BondedDevice(it.address, it.name, deviceType(it.type)) }
    // Sorted by address string through BondedDeviceIdComparator, so the order is stable.
    promise.resolve(devices.sortedWith(BondedDeviceIdComparator()).toTypedArray())
  }

  override fun createBond(deviceId: String): Promise<BondState> = promise { promise ->
    val device = requireAdapter().getRemoteDevice(deviceId)
    // A bond is started only from BOND_NONE; a device that is already bonding or bonded gets no
    // new request.
    if (device.bondState == BluetoothDevice.BOND_NONE && !device.createBond()) {
      throw IllegalStateException("Bonding with $deviceId could not be started")
    }
    // Resolves with the state right after the request, not with the outcome, which later arrives
    // as a bondStateChanged event.
    promise.resolve(bondState(device.bondState))
  }

  /**
   * A device in BOND_NONE is left alone and resolves NONE. A reflective result that is null or
   * false throws.
   */
  override fun removeBond(deviceId: String): Promise<BondState> = promise { promise ->
    val device = requireAdapter().getRemoteDevice(deviceId)
    // BluetoothDevice.removeBond() is hidden from apps, so it is reached by reflection.
    if (device.bondState != BluetoothDevice.BOND_NONE && device.javaClass.getMethod("removeBond").invoke(device) != true) {
      throw IllegalStateException("The bond with $deviceId could not be removed")
    }
    promise.resolve(bondState(device.bondState))
  }

  override fun getBondState(deviceId: String): Promise<BondState> = promise { promise ->
    promise.resolve(bondState(requireAdapter().getRemoteDevice(deviceId).bondState))
  }

  // A socket whose connect fails is closed, so its descriptor doesn't leak; the error goes on.
  internal fun connectOrClose(socket: BluetoothSocket) {
    try {
      socket.connect()
    } catch (error: Exception) {
      closeQuietly(socket)
      // Rethrows the original error so callers see why the connect failed.
      throw error
    }
  }

  /**
   * Only IOException is caught and logged; other exceptions propagate.
   */
  private fun closeQuietly(closeable: Closeable) {
    try {
      closeable.close()
    } catch (error: IOException) {
      Log.w(TAG, "Closing a Bluetooth socket failed", error)
    }
  }

  companion object {
    private const val TAG = "HybridSellaFen"
    /**
     * Must differ from REQUEST_PERMISSIONS_CODE, because EnableRequestListener matches results by
     * this value.
     */
    internal const val REQUEST_ENABLE_CODE = 19778
    private const val REQUEST_PERMISSIONS_CODE = 19779
    /**
     * Covers the whole connect including retries, unless ConnectOptions.timeoutMs is set.
     */
    private const val DEFAULT_CONNECTION_TIMEOUT_MS = 10_000L
    private const val MAX_CONNECTION_RETRIES = 3
    private const val MAX_WRITE_RETRIES = 5
    /**
     * BLE's default ATT MTU, used until requestMTU succeeds.
     */
    private const val DEFAULT_MTU = 23
    /**
     * The ATT write opcode and handle take 3 bytes of each packet.
     */
    private const val ATT_HEADER_LENGTH = 3
    /**
     * The largest attribute value BLE allows, reported for writes with response.
     */
    private const val MAX_ATTRIBUTE_LENGTH = 512
    private const val DEFAULT_PERIPHERAL_REQUEST_TIMEOUT_MS = 10_000L
    /**
     * Pause between stopping a running advertisement and starting the new one.
     */
    private const val ADVERTISING_RESTART_DELAY_MS = 100L

    /** The ATT "Unlikely Error" code, which BluetoothGatt names no constant for. */
    private const val ATT_UNLIKELY_ERROR = 0x0E

    /**
     * The Client Characteristic Configuration descriptor, 0x2902 on the Bluetooth base UUID. It is
     * written to subscribe as a central and added so centrals can subscribe to served
     * characteristics.
     */
    internal val CLIENT_CONFIGURATION_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * An ordered map: toGattService lists property names in this order, and toBluetoothService
     * matches names ignoring case.
     */
    private val PROPERTIES = linkedMapOf(
      "broadcast" to BluetoothGattCharacteristic.PROPERTY_BROADCAST,
      "read" to BluetoothGattCharacteristic.PROPERTY_READ,
      "writeWithoutResponse" to BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
      "write" to BluetoothGattCharacteristic.PROPERTY_WRITE,
      "notify" to BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      "indicate" to BluetoothGattCharacteristic.PROPERTY_INDICATE,
      "authenticatedSignedWrites" to BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE,
      "extendedProperties" to BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
    )

    /**
     * Used in both directions: bits to enum values in toGattService, and enum values or names to
     * bits in toBluetoothService.
     */
    private val PERMISSIONS = linkedMapOf(
      GATTCharacteristicPermission.READ to BluetoothGattCharacteristic.PERMISSION_READ,
      GATTCharacteristicPermission.WRITE to BluetoothGattCharacteristic.PERMISSION_WRITE,
      GATTCharacteristicPermission.READENCRYPTED to BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
      GATTCharacteristicPermission.WRITEENCRYPTED to BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED,
      GATTCharacteristicPermission.READENCRYPTEDMITM to BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM,
      GATTCharacteristicPermission.WRITEENCRYPTEDMITM to BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
    )

    /**
     * All 20 fields are null; it stands in when no advertising data was given.
     */
    private val EMPTY_ADVERTISING_DATA = AdvertisingDataTypes(
      null, null, null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null, null, null,
    )

    /** Runs block with a new promise; whatever it throws rejects the promise. */
    private inline fun <T> promise(block: (Promise<T>) -> Unit): Promise<T> {
      val promise = Promise<T>()
      // Only exceptions thrown synchronously inside block reject here. Errors in launched
      // coroutines or later callbacks are not caught.
      try {
        block(promise)
      } catch (error: Exception) {
        promise.reject(error)
      }
      return promise
    }

    /**
     * A missing mode means low latency.
     */
    internal fun scanModeValue(mode: ScanMode?): Int = when (mode) {
      ScanMode.LOWPOWER -> ScanSettings.SCAN_MODE_LOW_POWER
      ScanMode.BALANCED -> ScanSettings.SCAN_MODE_BALANCED
      ScanMode.LOWLATENCY, null -> ScanSettings.SCAN_MODE_LOW_LATENCY
    }

    /**
     * Masks for setPreferredPhy, which takes a set of PHYs; phyValue below gives single PHY values
     * for advertising sets.
     */
    private fun phyMask(phy: BluetoothPhy): Int = when (phy) {
      BluetoothPhy.LE1M -> BluetoothDevice.PHY_LE_1M_MASK
      BluetoothPhy.LECODED -> BluetoothDevice.PHY_LE_CODED_MASK
      BluetoothPhy.LE2M -> BluetoothDevice.PHY_LE_2M_MASK
    }

    private fun phyValue(phy: BluetoothPhy): Int = when (phy) {
      BluetoothPhy.LE1M -> BluetoothDevice.PHY_LE_1M
      BluetoothPhy.LECODED -> BluetoothDevice.PHY_LE_CODED
      BluetoothPhy.LE2M -> BluetoothDevice.PHY_LE_2M
    }

    /**
     * Any value other than 2M or Coded, including unknown ones, reads as LE1M.
     */
    private fun bluetoothPhy(value: Int): BluetoothPhy = when (value) {
      BluetoothDevice.PHY_LE_2M -> BluetoothPhy.LE2M
      BluetoothDevice.PHY_LE_CODED -> BluetoothPhy.LECODED
      else -> BluetoothPhy.LE1M
    }

    private fun gattStatus(status: PeripheralRequestStatus): Int = when (status) {
      PeripheralRequestStatus.SUCCESS -> BluetoothGatt.GATT_SUCCESS
      PeripheralRequestStatus.INVALIDOFFSET -> BluetoothGatt.GATT_INVALID_OFFSET
      PeripheralRequestStatus.READNOTPERMITTED -> BluetoothGatt.GATT_READ_NOT_PERMITTED
      PeripheralRequestStatus.WRITENOTPERMITTED -> BluetoothGatt.GATT_WRITE_NOT_PERMITTED
      PeripheralRequestStatus.REQUESTNOTSUPPORTED -> BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
      PeripheralRequestStatus.UNLIKELYERROR -> ATT_UNLIKELY_ERROR
    }

    /**
     * Unknown type values map to UNKNOWN.
     */
    private fun deviceType(type: Int): BluetoothDeviceType = when (type) {
      BluetoothDevice.DEVICE_TYPE_CLASSIC -> BluetoothDeviceType.CLASSIC
      BluetoothDevice.DEVICE_TYPE_LE -> BluetoothDeviceType.LE
      BluetoothDevice.DEVICE_TYPE_DUAL -> BluetoothDeviceType.DUAL
      else -> BluetoothDeviceType.UNKNOWN
    }

    /**
     * Values other than the three bond states, including BluetoothDevice.ERROR, map to
     * UNSUPPORTED.
     */
    private fun bondState(state: Int): BondState = when (state) {
      BluetoothDevice.BOND_NONE -> BondState.NONE
      BluetoothDevice.BOND_BONDING -> BondState.BONDING
      BluetoothDevice.BOND_BONDED -> BondState.BONDED
      else -> BondState.UNSUPPORTED
    }
  }
}

/**
 * Character class shared by the UUID patterns. Regex.matches below requires the whole string to
 * match.
 */
private val HEX_DIGITS = "[0-9a-fA-F]"
/**
 * 4 or 8 hex digits, for a 16-bit or 32-bit UUID.
 */
private val SHORT_UUID = Regex("$HEX_DIGITS{4}|$HEX_DIGITS{8}")
private val FULL_UUID = Regex("$HEX_DIGITS{8}-$HEX_DIGITS{4}-$HEX_DIGITS{4}-$HEX_DIGITS{4}-$HEX_DIGITS{12}")

/** Reads a 16-bit ("180d"), 32-bit ("0000180d") or 128-bit UUID string. */
fun parseBleParcelUuid(uuid: String): ParcelUuid = when {
  // Short UUIDs are left-padded to 8 digits and placed on the Bluetooth base UUID, so "180d"
  // becomes "0000180d-0000-1000-8000-00805f9b34fb".
  SHORT_UUID.matches(uuid) -> ParcelUuid.fromString("${uuid.padStart(8, '0')}-0000-1000-8000-00805f9b34fb")
  // Full UUIDs are accepted in either case. Anything else, including braces or missing dashes,
  // throws.
  FULL_UUID.matches(uuid) -> ParcelUuid.fromString(uuid)
  else -> throw IllegalArgumentException("Invalid UUID: $uuid")
}

/**
 * Two lowercase digits per byte. Negative bytes print as their unsigned value, so -1 gives "ff",
 * and an empty array gives "".
 */
fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

/**
 * Accepts either case, and an empty string gives an empty array. An odd length or any non-hex
 * character throws. For example, "0aFF" gives [10, -1].
 */
fun hexToBytes(hex: String): ByteArray {
  if (hex.length % 2 != 0 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) {
    throw IllegalArgumentException("Invalid hex value: $hex")
  }
  return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
