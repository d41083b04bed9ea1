/*
 * Loads the SellaFen native library once per process through initializeNative, recording success
 * in a flag so that repeat calls return early.
 */
package com.jalderix.nitro.sellafen

import android.util.Log

class SellaFenOnLoad {
  companion object {
    private const val TAG = "SellaFenOnLoad"
    private var didLoad = false
    @JvmStatic
    fun initializeNative() {
      if (didLoad) {
        // Already called initializeNative() before.
        return
      }
      // didLoad is set only after loadLibrary returns, so a failed load leaves it false and a
      // later call tries again; the Error is logged and then rethrown to the caller.
      try {
        Log.i(TAG, "Loading SellaFen C++ library...")
        System.loadLibrary("SellaFen")
        Log.i(TAG, "Successfully loaded SellaFen C++ library!")
        didLoad = true
      } catch (e: Error) {
        Log.e(TAG, "Failed to load SellaFen C++ library! Is it properly installed and linked? " +
              "Is the name correct? (see `CMakeLists.txt`, at `add_library(...)`)", e)
        throw e
      }
    }
  }
}
