/*
 * Outcome codes for a peripheral request, running from SUCCESS at 0 to UNLIKELYERROR at 5.
 */
package com.jalderix.nitro.sellafen

enum class PeripheralRequestStatus(val value: Int) {
  SUCCESS(0),
  INVALIDOFFSET(1),
  READNOTPERMITTED(2),
  WRITENOTPERMITTED(3),
  REQUESTNOTSUPPORTED(4),
  UNLIKELYERROR(5);

  companion object {
  }
}
