package com.jalderix.nitro.sellafen

/**
 * PHY selection for scanning.
 */
enum class ScanPhy(val value: Int) {
  /**
   * Each value matches its declaration position. Changing order would break that match.
   */
  LE1M(0),
  LECODED(1),
  ALLSUPPORTED(2);

  companion object
}
