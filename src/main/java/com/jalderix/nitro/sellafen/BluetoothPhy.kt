package com.jalderix.nitro.sellafen

/**
 * Each value equals its declaration index, so LE2M is 2 and LECODED is 1.
 */
enum class BluetoothPhy(val value: Int) {
  /**
  * Basic LE radio transmission rate.
  */
  LE1M(0),
  /**
  * Coded LE transmission rate, which provides longer range.
  */
  LECODED(1),
  /**
  * High speed LE transmission rate, which provides shorter range.
  */
  LE2M(2);

  companion object
}
