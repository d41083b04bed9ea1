/*
 * Three priority levels, each carrying an Int from 0 to 2 that matches its declaration order, kept
 * from shrinking.
 */
package com.jalderix.nitro.sellafen

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Connection priority levels.
 */
@DoNotStrip
@Keep
@Suppress("KotlinJniMissingFunction")
enum class ConnectionPriority(val value: Int) {
  @DoNotStrip
  @Keep
  LOWPOWER(0),
  @DoNotStrip
  @Keep
  BALANCED(1),
  @DoNotStrip
  @Keep
  HIGH(2);

  companion object
}
