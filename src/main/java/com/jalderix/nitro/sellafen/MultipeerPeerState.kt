/*
 * Peer connection states: 0 not connected, 1 connecting, 2 connected.
 */
package com.jalderix.nitro.sellafen

enum class MultipeerPeerState(val value: Int) {
  NOTCONNECTED(0),
  CONNECTING(1),
  CONNECTED(2);

  companion object {
  }
}
