package com.jalderix.nitro.sellafen

/**
* Coded PHY option.  Only applied if a coded PHY rate is selected.
*/
enum class BluetoothPhyOption(val value: Int) {
  /**
  * No coding flag set (used for non-coded PHYs)
  */
  NONE(0),
  /**
  * S=2 coding for the coded PHY.
  */
  S2(1),
  /**
  * S=8 coding for the coded PHY.
  */
  S8(2);

  companion object
}
