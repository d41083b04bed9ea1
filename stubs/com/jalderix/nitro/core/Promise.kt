// Stand-in for Nitro's Promise (the React Native / Nitro host is not on these machines): settles
// once, with a value or an error, and hands the outcome to every listener the host side adds, also
// to one added after it settled.
package com.jalderix.nitro.core

class Promise<T> {
  private var settled = false
  private var result: T? = null
  private var error: Throwable? = null
  private val resolveListeners = mutableListOf<(T) -> Unit>()
  private val rejectListeners = mutableListOf<(Throwable) -> Unit>()

  fun resolve(result: T) {
    val listeners = synchronized(this) {
      if (settled) return
      settled = true
      this.result = result
      resolveListeners.toList()
    }
    listeners.forEach { it(result) }
  }

  fun reject(error: Throwable) {
    val listeners = synchronized(this) {
      if (settled) return
      settled = true
      this.error = error
      rejectListeners.toList()
    }
    listeners.forEach { it(error) }
  }

  @Suppress("UNCHECKED_CAST")
  fun then(listener: (T) -> Unit): Promise<T> {
    synchronized(this) {
      if (!settled) {
        resolveListeners.add(listener)
        return this
      }
    }
    if (error == null) listener(result as T)
    return this
  }

  fun catch(listener: (Throwable) -> Unit): Promise<T> {
    synchronized(this) {
      if (!settled) {
        rejectListeners.add(listener)
        return this
      }
    }
    error?.let(listener)
    return this
  }
}
