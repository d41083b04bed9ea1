/*
 * Lists write-length kinds, each with a fixed integer code 0–1.
 */
package com.jalderix.nitro.sellafen

enum class WriteLengthType(val value: Int) {
  WITHRESPONSE(0),
  WITHOUTRESPONSE(1);

  companion object
}
