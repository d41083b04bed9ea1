package com.jalderix.nitro.sellafen

/**
 * Each value equals its declaration index. UNSUPPORTED (3) is separate from NONE, the not-bonded
 * state.
 */
enum class BondState(val value: Int) {
  /**
  * The bond state when the currently associated Bluetooth device is not bonded.
  */
  NONE(0),
  /**
  * The bond state when bonding is in progress.
  */
  BONDING(1),
  /**
  * The bond state when the currently associated Bluetooth device is bonded.
  */
  BONDED(2),
  /**
  * Bonding is not supported
  */
  UNSUPPORTED(3);

  companion object
}
