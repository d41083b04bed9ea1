/*
 * Declares the abstract Kotlin side of the SellaFen hybrid object. A subclass supplies every
 * Bluetooth operation, and createCxxPart pairs the instance with a CxxPart whose external
 * initHybrid returns the HybridData link. Each method is annotated to survive shrinking with its
 * name intact. Methods returning Promise report completion later, while Unit methods give the
 * caller no completion signal. Counts, sizes, PSMs and signal values all travel as Double. Several
 * pairs of methods share string keys, such as the advertising id, requestId, channelId and
 * deviceId.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise
import dalvik.annotation.optimization.FastNative
import org.json.JSONException

/**
 * A Kotlin class representing the SellaFen HybridObject.
 * Implement this abstract class to create Kotlin-based instances of SellaFen.
 */
@DoNotStrip
@Keep
@Suppress("RedundantSuppression", "KotlinJniMissingFunction", "PROTECTED_CALL_FROM_PUBLIC_INLINE", "ConvertSecondaryConstructorToPrimary", "RedundantVisibilityModifier", "RedundantUnitReturnType", "SimpleRedundantLet", "LocalVariableName", "PropertyName", "PrivatePropertyName", "unused")
abstract class HybridSellaFenSpec: HybridObject() {
  // Default implementation of `HybridObject.toString()`
  override fun toString(): String {
    // Returns fixed text that is the same for every instance; a subclass may override it to
    // include its own state.
    return "[HybridObject SellaFen]"
  }

  /**
   * Builds a fresh CxxPart bound to this object on each call; a subclass with its own CxxPart type
   * would override this to return that type.
   */
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun addListener(eventName: String): Unit
  /**
   * count arrives as a Double, so a caller passing 2 delivers 2.0. The spec sets no rule for
   * fractions or negative values.
   */
  @DoNotStrip
  @Keep
  abstract fun removeListeners(count: Double): Unit
  @DoNotStrip
  @Keep
  abstract fun requestBluetoothPermission(permissions: Array<String>): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun getAdvertisingData(): Promise<AdvertisingDataTypes>
  /**
   * The declared JSONException lets Java callers see it as a checked exception. Unlike the Promise
   * methods, a failure here surfaces as a thrown exception.
   */
  @DoNotStrip
  @Keep
  @Throws(JSONException::class)
  abstract fun startBackgroundSession(options: BackgroundSessionOptions): Unit
  @DoNotStrip
  @Keep
  abstract fun stopBackgroundSession(): Unit
  /**
   * The classic connect, write and server-start calls resolve a Promise<Unit> to report
   * completion, while disconnect, the scan calls and server stop return nothing.
   */
  @DoNotStrip
  @Keep
  abstract fun connectClassic(deviceId: String, serviceUUID: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun disconnectClassic(deviceId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun writeClassic(deviceId: String, value: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun startClassicScan(): Unit
  @DoNotStrip
  @Keep
  abstract fun stopClassicScan(): Unit
  @DoNotStrip
  @Keep
  abstract fun startClassicServer(serviceUUID: String, serviceName: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun stopClassicServer(serviceUUID: String): Unit
  /**
   * services carries the full tree of characteristics and descriptors. requestOptions may be null,
   * which leaves the choice of defaults to the implementation.
   */
  @DoNotStrip
  @Keep
  abstract fun setServices(services: Array<GATTService>, requestOptions: PeripheralRequestOptions?): Unit
  @DoNotStrip
  @Keep
  abstract fun startAdvertising(options: AdvertisingOptions): Unit
  @DoNotStrip
  @Keep
  abstract fun stopAdvertising(): Unit
  @DoNotStrip
  @Keep
  abstract fun updateAdvertisingData(advertisingData: AdvertisingDataTypes): Unit
  /**
   * notify is a nullable Boolean, so null, true and false are three distinct inputs that an
   * implementation must handle.
   */
  @DoNotStrip
  @Keep
  abstract fun updateCharacteristicValue(serviceUUID: String, characteristicUUID: String, value: String, notify: Boolean?): Promise<Unit>
  /**
   * Each respond method answers a pending request identified by its requestId string. status may
   * be null in the read and write forms.
   */
  @DoNotStrip
  @Keep
  abstract fun respondToPeripheralReadRequest(requestId: String, value: String, useStoredValue: Boolean, status: PeripheralRequestStatus?): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun respondToPeripheralWriteRequest(requestId: String, accept: Boolean, status: PeripheralRequestStatus?): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun respondToPeripheralExecuteWriteRequest(requestId: String, accept: Boolean): Promise<Unit>
  /**
   * Resolves to an advertising id string, which is the value stopExtendedAdvertising takes to end
   * that advertisement.
   */
  @DoNotStrip
  @Keep
  abstract fun startExtendedAdvertising(options: ExtendedAdvertisingOptions): Promise<String>
  @DoNotStrip
  @Keep
  abstract fun stopExtendedAdvertising(advertisingId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun startMultipeerSession(options: MultipeerSessionOptions?): Unit
  @DoNotStrip
  @Keep
  abstract fun stopMultipeerSession(): Unit
  @DoNotStrip
  @Keep
  abstract fun getMultipeerPeers(): Promise<Array<MultipeerPeer>>
  /**
   * peerIds and reliable may both be null, and the message itself is passed as a String.
   */
  @DoNotStrip
  @Keep
  abstract fun sendMultipeerMessage(value: String, peerIds: Array<String>?, reliable: Boolean?): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun acceptMultipeerInvitation(invitationId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun rejectMultipeerInvitation(invitationId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun inviteMultipeerPeer(peerId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun isBluetoothEnabled(): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun requestEnable(): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun startScan(options: ScanOptions): Unit
  @DoNotStrip
  @Keep
  abstract fun stopScan(): Unit
  /**
   * options may be null. connect resolves its Promise when it completes, whereas disconnect
   * returns Unit with no Promise.
   */
  @DoNotStrip
  @Keep
  abstract fun connect(deviceId: String, options: ConnectOptions?): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun disconnect(deviceId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun getConnectedDevices(): Promise<Array<String>>
  @DoNotStrip
  @Keep
  abstract fun discoverServices(deviceId: String): Promise<Array<GATTService>>
  @DoNotStrip
  @Keep
  abstract fun readCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<CharacteristicValue>
  @DoNotStrip
  @Keep
  abstract fun writeCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String, value: String, writeType: WriteType): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun subscribeToCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun unsubscribeFromCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun readDescriptor(deviceId: String, serviceUUID: String, characteristicUUID: String, descriptorUUID: String): Promise<DescriptorValue>
  @DoNotStrip
  @Keep
  abstract fun writeDescriptor(deviceId: String, serviceUUID: String, characteristicUUID: String, descriptorUUID: String, value: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun readRSSI(deviceId: String): Promise<Double>
  /**
   * Both the requested mtu and the resolved value are Doubles, so integral sizes cross over as,
   * for example, 517.0.
   */
  @DoNotStrip
  @Keep
  abstract fun requestMTU(deviceId: String, mtu: Double): Promise<Double>
  @DoNotStrip
  @Keep
  abstract fun setPreferredPhy(deviceId: String, txPhy: BluetoothPhy, rxPhy: BluetoothPhy, phyOption: BluetoothPhyOption): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun readPhy(deviceId: String): Promise<PhyStatus>
  @DoNotStrip
  @Keep
  abstract fun requestConnectionPriority(deviceId: String, priority: ConnectionPriority): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun refreshGattCache(deviceId: String): Promise<Boolean>
  @DoNotStrip
  @Keep
  abstract fun getMaximumWriteLength(deviceId: String, type: WriteLengthType): Promise<Double>
  /**
   * Resolves to GATTQueueDiagnostic entries, each keyed by its own deviceId and carrying nullable
   * active-operation fields.
   */
  @DoNotStrip
  @Keep
  abstract fun getGattQueueDiagnostics(): Promise<Array<GATTQueueDiagnostic>>
  @DoNotStrip
  @Keep
  abstract fun startChannelSoundingSession(deviceId: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun stopChannelSoundingSession(deviceId: String): Promise<Unit>
  /**
   * publish and open both resolve to an L2CAPChannel. unpublish takes the psm as a Double, while
   * close and send address a channel by its channelId string.
   */
  @DoNotStrip
  @Keep
  abstract fun publishL2CAPChannel(encryptionRequired: Boolean?): Promise<L2CAPChannel>
  @DoNotStrip
  @Keep
  abstract fun unpublishL2CAPChannel(psm: Double): Unit
  @DoNotStrip
  @Keep
  abstract fun openL2CAPChannel(deviceId: String, psm: Double, encryptionRequired: Boolean?): Promise<L2CAPChannel>
  @DoNotStrip
  @Keep
  abstract fun closeL2CAPChannel(channelId: String): Unit
  @DoNotStrip
  @Keep
  abstract fun sendL2CAPData(channelId: String, value: String): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun getBondedDevices(): Promise<Array<BondedDevice>>
  /**
   * Creating, removing and querying a bond all resolve to a BondState.
   */
  @DoNotStrip
  @Keep
  abstract fun createBond(deviceId: String): Promise<BondState>
  @DoNotStrip
  @Keep
  abstract fun removeBond(deviceId: String): Promise<BondState>
  @DoNotStrip
  @Keep
  abstract fun getBondState(deviceId: String): Promise<BondState>
  @DoNotStrip
  @Keep
  abstract fun requestSubrateMode(deviceId: String, mode: SubrateMode): Promise<Unit>
  @DoNotStrip
  @Keep
  abstract fun getCapabilities(): Promise<BluetoothCapabilities>

  /**
   * Holds TAG, a fixed label string for this class.
   */
  companion object {
    protected const val TAG = "HybridSellaFenSpec"
  }

  /**
   * The native-side partner of the spec: its constructor hands this Kotlin object to the base
   * CxxPart, and the class stays open so subclasses can define their own CxxPart.
   */
  protected open class CxxPart: HybridObject.CxxPart {
    constructor(javaPart: HybridSellaFenSpec): super(javaPart)
    /**
     * Implemented in native code and marked FastNative, it returns the HybridData that links the
     * Kotlin and native sides.
     */
    @DoNotStrip
    @FastNative
    @Keep
    external override fun initHybrid(): HybridData
  }
}
