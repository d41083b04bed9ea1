/*
 * Returns a full SDK version number, using the platform's full value from SDK 36 onward and a
 * scaled major level before it.
 */
package com.sellafen

import android.os.Build

public class SdkVersion {
    public companion object {
        @JvmStatic
        public fun fullSdkVersion(): Int = if (Build.VERSION.SDK_INT < 36) {
            // Below 36, scales the SDK level, so 35 becomes 3,500,000.
            Build.VERSION.SDK_INT * 100_000
        } else {
            Build.VERSION.SDK_INT_FULL
        }
    }
}
