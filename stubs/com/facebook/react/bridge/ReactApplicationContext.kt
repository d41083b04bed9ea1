// Stand-in for React Native's ReactApplicationContext (the React Native host is not on these
// machines): the current activity, activity-result listeners and the device-event channel to
// JavaScript, whose receiving end the host adds as jsEventListeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.remove(listener)
  }

  /** The host hands each activity result to the listeners. */
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  /**
   * Calls listeners synchronously on the caller's thread instead of sending to JavaScript as React
   * Native does.
   */
  fun emitDeviceEvent(eventName: String, data: Any?) {
    jsEventListeners.forEach { it(eventName, data) }
  }
}
