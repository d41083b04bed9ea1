/*
 * Describes a peer by id, display name, connection state and optional discovery info, and compares
 * peers by value, including the contents of the discovery array.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents a multipeer peer.
 */
data class MultipeerPeer(
  val id: String,
  val displayName: String,
  val state: MultipeerPeerState,
  val discoveryInfo: Array<MultipeerDiscoveryInfoEntry>?
) {
  /**
   * Objects.deepEquals compares discoveryInfo element by element, so two peers holding distinct
   * but equal arrays match, which the data class default of array reference equality would not.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MultipeerPeer) return false
    return Objects.deepEquals(id, other.id) &&
      Objects.deepEquals(displayName, other.displayName) &&
      Objects.deepEquals(state, other.state) &&
      Objects.deepEquals(discoveryInfo, other.discoveryInfo)
  }

  /**
   * contentDeepHashCode also hashes the array contents, keeping hashCode consistent with equals; a
   * null discoveryInfo hashes as null.
   */
  override fun hashCode(): Int {
    return arrayOf<Any?>(id, displayName, state, discoveryInfo).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @Keep
    private fun fromCpp(
      id: String,
      displayName: String,
      state: MultipeerPeerState,
      discoveryInfo: Array<MultipeerDiscoveryInfoEntry>?
    ): MultipeerPeer {
      return MultipeerPeer(
        id,
        displayName,
        state,
        discoveryInfo
      )
    }
  }
}
