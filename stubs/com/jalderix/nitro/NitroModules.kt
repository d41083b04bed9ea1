// Stand-in for Nitro's NitroModules (the React Native / Nitro host is not on these machines): the
// host sets the ReactApplicationContext that hybrid objects take when they are created.
package com.jalderix.nitro

import com.facebook.react.bridge.ReactApplicationContext

class NitroModules {
  companion object {
    @JvmStatic
    var applicationContext: ReactApplicationContext? = null
  }
}
