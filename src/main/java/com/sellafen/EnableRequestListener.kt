/*
 * Turns the result of the system enable-Bluetooth dialog, started by requestEnable, into the
 * answer of the module's pending enable promise. requestEnable registers it. It ignores other
 * request codes and removes itself on the first matching result. It clears pendingEnableRequest
 * under the module's lock, which is the same lock requestEnable takes when it stores the promise.
 */
package com.sellafen

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.jalderix.nitro.core.Promise

class EnableRequestListener(
    private val context: ReactApplicationContext,
    private val bluetooth: HybridSellaFen
) : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are left for other listeners.
        if (requestCode != HybridSellaFen.REQUEST_ENABLE_CODE) {
            return
        }
        // Unregisters so only one enable result is handled.
        context.removeActivityEventListener(this)
        var promise: Promise<Boolean>? = null
        // Takes and clears the pending promise under the lock, so it resolves at most once.
        synchronized(bluetooth) {
            promise = bluetooth.pendingEnableRequest
            bluetooth.pendingEnableRequest = null
        }
        // Any result other than RESULT_OK, including cancel, resolves false.
        promise?.resolve(resultCode == Activity.RESULT_OK)
    }
}
