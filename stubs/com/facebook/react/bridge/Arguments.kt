// Stand-in for React Native's Arguments and WritableMap (the React Native host is not on these
// machines): converts an event payload as the bridge does, numbers to Double, maps to nested maps,
// arrays and lists to lists.
package com.facebook.react.bridge

class WritableMap internal constructor(private val values: Map<String, Any?>) {
  /**
   * Nested maps stay WritableMap here; React Native's toHashMap gives HashMaps.
   */
  fun toHashMap(): HashMap<String, Any?> = HashMap(values)

  override fun toString(): String = values.toString()
}

object Arguments {
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>): WritableMap = WritableMap(map.mapValues { convert(it.value) })

  private fun convert(value: Any?): Any? = when (value) {
    is Number -> value.toDouble()
    is Map<*, *> -> makeNativeMap(value.entries.associate { it.key.toString() to it.value })
    is Array<*> -> value.map { convert(it) }
    is Iterable<*> -> value.map { convert(it) }
    else -> value
  }
}
