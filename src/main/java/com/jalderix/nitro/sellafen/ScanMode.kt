/*
 * Lists scan power modes, each with a fixed integer code 0–2.
 */
package com.jalderix.nitro.sellafen

enum class ScanMode(val value: Int) {
  LOWPOWER(0),
  BALANCED(1),
  LOWLATENCY(2);

  companion object
}
