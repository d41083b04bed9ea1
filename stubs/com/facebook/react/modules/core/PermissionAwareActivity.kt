// Stand-in for React Native's PermissionAwareActivity and PermissionListener (the React Native host
// is not on these machines): the activity asks the system and hands the answer to the listener.
package com.facebook.react.modules.core

fun interface PermissionListener {
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

/**
 * Lacks React Native's checkPermission and shouldShowRequestPermissionRationale.
 */
interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
