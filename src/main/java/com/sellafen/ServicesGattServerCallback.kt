package com.sellafen

import android.bluetooth.BluetoothGattServerCallback

/**
 * Empty GATT server callback.
 */
class ServicesGattServerCallback : BluetoothGattServerCallback()
