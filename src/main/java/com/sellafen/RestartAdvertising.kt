/*
 * Restarts BLE advertising after an optional delay and rebuilds the advertisement from the
 * module's current service UUIDs and advertising data. It writes the freshly fetched advertiser
 * and a new callback back into the module. Results surface as advertisingStarted or
 * advertisingStartFailed events rather than exceptions, except that a missing advertiser is only
 * logged.
 */
package com.sellafen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.util.Log
import kotlinx.coroutines.delay

internal class RestartAdvertising(
    private val delayMs: Long,
    private val bluetooth: HybridSellaFen,
    private val adapter: BluetoothAdapter
) {
    suspend operator fun invoke() {
        // A zero or negative delay restarts immediately.
        if (delayMs > 0) {
            // delay is a cancellable suspension point, so a coroutine cancelled while waiting
            // stops here before it touches the advertiser.
            delay(delayMs)
        }

        // Fetched again on every restart; if it is null, this logs and returns without emitting
        // any event.
        bluetooth.advertiser = adapter.bluetoothLeAdvertiser
        // Copying the module field into a local lets the null check smart-cast, and all later
        // calls use this one instance even if the field changes.
        val liveAdvertiser = bluetooth.advertiser
        if (liveAdvertiser == null) {
            Log.e(
                "HybridSellaFen",
                "Bluetooth LE advertiser is not available",
            )
            return
        }

        val data = AdvertiseData.Builder()
        val scanResponse = AdvertiseData.Builder()

        try {
            // Service UUIDs go in the main packet, and the remaining advertising data goes in the
            // scan response.
            for (uuid in bluetooth.currentServiceUUIDs) {
                data.addServiceUuid(parseBleParcelUuid(uuid))
            }

            // When currentAdvertisingData is null, the scan response stays empty.
            bluetooth.currentAdvertisingData?.let { advData ->
                bluetooth.processAdvertisingData(advData, scanResponse, false)
            }
        } catch (error: IllegalArgumentException) {
            // Invalid UUIDs or data stop the restart and are reported through the same event as
            // callback failures.
            val message = error.message ?: "Invalid advertising data"
            // A null exception message falls back to a fixed text, and that same string fills both
            // the error and message keys.
            Log.e("HybridSellaFen", "Advertising failed: $message", error)
            bluetooth.eventEmitter.emit(
                "advertisingStartFailed",
                mapOf(
                    "error" to message,
                    "message" to message,
                ),
            )
            return
        }

        // Timeout 0 keeps advertising until it is stopped; it is connectable so peers can connect.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()

        // Replaces the stored callback; stopping advertising must pass this same instance.
        bluetooth.advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                Log.i("HybridSellaFen", "Advertising started successfully")
                bluetooth.eventEmitter.emit("advertisingStarted", emptyMap<String, Any>())
            }

            // Failure events carry the numeric code plus the module's readable text for it, unlike
            // the validation failure above, which sends only strings.
            override fun onStartFailure(errorCode: Int) {
                Log.e(
                    "HybridSellaFen",
                    "Advertising failed: $errorCode",
                )
                bluetooth.eventEmitter.emit(
                    "advertisingStartFailed",
                    mapOf(
                        "errorCode" to errorCode,
                        "message" to bluetooth.advertiseFailureMessage(errorCode),
                    ),
                )
            }
        }

        // Both builders are built only at this point, after every UUID and data field has been
        // added without error.
        liveAdvertiser.startAdvertising(settings, data.build(), scanResponse.build(), bluetooth.advertiseCallback)
    }
}
