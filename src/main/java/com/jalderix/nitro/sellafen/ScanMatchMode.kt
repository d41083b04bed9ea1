/*
 * Lists scan match modes, each with a fixed integer code 0–1.
 */
package com.jalderix.nitro.sellafen

enum class ScanMatchMode(val value: Int) {
  AGGRESSIVE(0),
  STICKY(1);

  companion object
}
