/*
 * Enumerates characteristic permissions, each carrying a fixed Int code from 0 to 5 that is kept
 * from being stripped.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

@DoNotStrip
@Keep
enum class GATTCharacteristicPermission(@DoNotStrip val value: Int) {
  READ(0),
  WRITE(1),
  READENCRYPTED(2),
  WRITEENCRYPTED(3),
  READENCRYPTEDMITM(4),
  WRITEENCRYPTEDMITM(5);

  companion object
}
