package com.jalderix.nitro.sellafen

/** LE connection subrate mode. */
enum class SubrateMode(val value: Int) {
  /**
   * The values are fixed numbers: moving a constant changes its ordinal but not its value.
   */
  BALANCED(0),
  HIGH(1),
  OFF(2),
  LOW(3);

  companion object
}
