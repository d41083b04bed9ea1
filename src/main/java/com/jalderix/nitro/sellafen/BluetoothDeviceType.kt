package com.jalderix.nitro.sellafen

/**
 * Each value equals its declaration index (0 to 3). New constants should take the next number.
 */
enum class BluetoothDeviceType(val value: Int) {
  /**
  * Classic Bluetooth device
  */
  CLASSIC(0),
  /**
  * Low Energy Bluetooth device
  */
  LE(1),
  /**
  * Dual Bluetooth device
  */
  DUAL(2),
  /**
  * Unknown Bluetooth device
  */
  UNKNOWN(3);

  companion object
}
