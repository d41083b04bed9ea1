// Stand-in for React Native's ActivityEventListener and BaseActivityEventListener (the React
// Native host is not on these machines).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

/**
 * Lacks React Native's onNewIntent callback.
 */
interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

abstract class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
