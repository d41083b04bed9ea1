/*
 * Adapts a promise into a Throwable callback that rejects it.
 */
package com.sellafen

import com.jalderix.nitro.core.Promise

internal class RejectPromise(private val promise: Promise<*>) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    promise.reject(error)
  }
}
