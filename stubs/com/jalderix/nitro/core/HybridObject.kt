// Stand-in for Nitro's HybridObject (the React Native / Nitro host is not on these machines): only
// the members that HybridSellaFenSpec overrides. Nothing here binds a C++ half.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  protected abstract fun createCxxPart(): CxxPart

  abstract class CxxPart(val javaPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }
}
