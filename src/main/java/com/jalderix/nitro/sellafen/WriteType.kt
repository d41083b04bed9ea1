/*
 * Lists write kinds, each with a fixed integer code 0–1.
 */
package com.jalderix.nitro.sellafen

enum class WriteType(val value: Int) {
  WRITE(0),
  WRITEWITHOUTRESPONSE(1);

  companion object
}
