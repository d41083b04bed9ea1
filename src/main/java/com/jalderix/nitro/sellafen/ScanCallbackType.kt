/*
 * Lists scan callback kinds, each with a fixed integer code 0–2.
 */
package com.jalderix.nitro.sellafen

enum class ScanCallbackType(val value: Int) {
  ALLMATCHES(0),
  FIRSTMATCH(1),
  MATCHLOST(2);

  companion object
}
