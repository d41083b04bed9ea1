/*
 * Carries the settings for a multipeer session: a required service type plus an optional display
 * name, discovery info, invitation behaviour, invite timeout and encryption preference. Every
 * field except serviceType is nullable, so null marks an option left unset, and this class applies
 * no defaults itself. Equality and hashing cover all seven fields, with the discovery array
 * compared by content.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import java.util.Objects
import kotlin.jvm.JvmStatic

data class MultipeerSessionOptions(
  val serviceType: String,
  val displayName: String?,
  val discoveryInfo: Array<MultipeerDiscoveryInfoEntry>?,
  val autoInvite: Boolean?,
  val autoAcceptInvitations: Boolean?,
  val inviteTimeout: Double?,
  val encryptionPreference: MultipeerEncryptionPreference?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MultipeerSessionOptions) return false
    // Boxed Boolean and Double fields compare by value and two nulls compare equal, so an unset
    // option matches only another unset option.
    return Objects.deepEquals(serviceType, other.serviceType) &&
      Objects.deepEquals(displayName, other.displayName) &&
      Objects.deepEquals(discoveryInfo, other.discoveryInfo) &&
      Objects.deepEquals(autoInvite, other.autoInvite) &&
      Objects.deepEquals(autoAcceptInvitations, other.autoAcceptInvitations) &&
      Objects.deepEquals(inviteTimeout, other.inviteTimeout) &&
      Objects.deepEquals(encryptionPreference, other.encryptionPreference)
  }

  override fun hashCode(): Int {
    return arrayOf<Any?>(
      serviceType,
      displayName,
      discoveryInfo,
      autoInvite,
      autoAcceptInvitations,
      inviteTimeout,
      encryptionPreference
    ).contentDeepHashCode()
  }

  companion object {
    /**
     * Takes its arguments in the same order as the constructor; a field added to one must be added
     * at the same position in the other, or the positional call will pass values to the wrong
     * parameters.
     */
    @JvmStatic
    @Keep
    private fun fromCpp(
      serviceType: String,
      displayName: String?,
      discoveryInfo: Array<MultipeerDiscoveryInfoEntry>?,
      autoInvite: Boolean?,
      autoAcceptInvitations: Boolean?,
      inviteTimeout: Double?,
      encryptionPreference: MultipeerEncryptionPreference?
    ): MultipeerSessionOptions {
      return MultipeerSessionOptions(
        serviceType,
        displayName,
        discoveryInfo,
        autoInvite,
        autoAcceptInvitations,
        inviteTimeout,
        encryptionPreference
      )
    }
  }
}
