/*
 * Three encryption levels, carrying integer values 0, 1 and 2 in declaration order.
 */
package com.jalderix.nitro.sellafen

enum class MultipeerEncryptionPreference(val value: Int) {
  NONE(0),
  OPTIONAL(1),
  REQUIRED(2);

  companion object {
  }
}
