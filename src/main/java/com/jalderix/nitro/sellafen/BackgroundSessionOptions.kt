/*
 * Holds the settings for a background session: service UUIDs to match, scan behaviour, and the
 * text and channel for an Android notification. Kotlin code or native code (through fromCpp) can
 * build it. equals and hashCode are overridden so that the serviceUUIDs array is compared and
 * hashed by its contents rather than by reference. The other seven fields are nullable scalars,
 * strings or a ScanMode, which compare with their own equals.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects

/**
 * Represents a BackgroundSessionOptions, backed by a C++ struct.
 */
@Keep
@DoNotStrip
data class BackgroundSessionOptions(
  val serviceUUIDs: Array<String>,
  val localName: String?,
  val allowDuplicates: Boolean?,
  val scanMode: ScanMode?,
  val androidNotificationChannelId: String?,
  val androidNotificationChannelName: String?,
  val androidNotificationTitle: String?,
  val androidNotificationText: String?
) {
  // Array fields are compared and hashed by content
  override fun equals(other: Any?): Boolean {
    // Identity check first, so comparing an instance with itself costs nothing.
    if (this === other) return true
    if (other !is BackgroundSessionOptions) return false
    // Each field must match, with null equal only to null. serviceUUIDs ["a","b"] matches a
    // separate ["a","b"] array but not ["b","a"], because element order counts. allowDuplicates
    // null differs from false.
    return Objects.deepEquals(serviceUUIDs, other.serviceUUIDs) &&
      Objects.deepEquals(localName, other.localName) &&
      Objects.deepEquals(allowDuplicates, other.allowDuplicates) &&
      Objects.deepEquals(scanMode, other.scanMode) &&
      Objects.deepEquals(androidNotificationChannelId, other.androidNotificationChannelId) &&
      Objects.deepEquals(androidNotificationChannelName, other.androidNotificationChannelName) &&
      Objects.deepEquals(androidNotificationTitle, other.androidNotificationTitle) &&
      Objects.deepEquals(androidNotificationText, other.androidNotificationText)
  }

  override fun hashCode(): Int {
    // Hashes the fields in the same order equals checks them and uses array contents, so equal
    // instances always give the same hash.
    return arrayOf<Any?>(serviceUUIDs, localName, allowDuplicates, scanMode, androidNotificationChannelId, androidNotificationChannelName, androidNotificationTitle, androidNotificationText).contentDeepHashCode()
  }

  companion object {
    /**
     * Constructor called from C++
     */
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(serviceUUIDs: Array<String>, localName: String?, allowDuplicates: Boolean?, scanMode: ScanMode?, androidNotificationChannelId: String?, androidNotificationChannelName: String?, androidNotificationTitle: String?, androidNotificationText: String?): BackgroundSessionOptions {
      // Field order here must match the primary constructor; swapping two of the String? arguments
      // would still compile.
      return BackgroundSessionOptions(serviceUUIDs, localName, allowDuplicates, scanMode, androidNotificationChannelId, androidNotificationChannelName, androidNotificationTitle, androidNotificationText)
    }
  }
}
