package com.sellafen

import com.jalderix.nitro.sellafen.BondedDevice
import java.util.Comparator

class BondedDeviceIdComparator<T> : Comparator<Any> {
    /**
     * Orders bonded devices by id; a non-BondedDevice argument fails the cast.
     */
    override fun compare(first: Any, second: Any): Int = compareValues((first as BondedDevice).id, (second as BondedDevice).id)
}
