/*
 * Gives getBondedDevices a stable order by comparing device ids as strings, which compareValues
 * orders lexicographically.
 */
package com.sellafen

import com.jalderix.nitro.sellafen.BondedDevice
import java.util.Comparator

class BondedDeviceIdComparator : Comparator<BondedDevice> {
    /**
     * Orders bonded devices by id.
     */
    override fun compare(first: BondedDevice, second: BondedDevice): Int = compareValues(first.id, second.id)
}
