/*
 * Two request handling modes: AUTOMATIC with value 0 and MANUAL with value 1.
 */
package com.jalderix.nitro.sellafen

enum class PeripheralRequestMode(val value: Int) {
  AUTOMATIC(0),
  MANUAL(1);

  companion object {
  }
}
