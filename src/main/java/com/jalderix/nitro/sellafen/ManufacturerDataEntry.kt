/*
 * Pairs a numeric company id with a string payload as a value type; fromCpp is only a positional
 * factory that passes its arguments straight to the constructor.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import java.util.Objects
import kotlin.jvm.JvmStatic

data class ManufacturerDataEntry(
  val companyId: Double,
  val data: String
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ManufacturerDataEntry) return false
    return Objects.deepEquals(companyId, other.companyId) &&
      Objects.deepEquals(data, other.data)
  }

  /**
   * Hashes exactly the two fields equals compares, so equal entries always produce equal hash
   * codes.
   */
  override fun hashCode(): Int {
    return arrayOf<Any?>(companyId, data).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    private fun fromCpp(
      companyId: Double,
      data: String
    ): ManufacturerDataEntry {
      return ManufacturerDataEntry(
        companyId,
        data
      )
    }
  }
}
