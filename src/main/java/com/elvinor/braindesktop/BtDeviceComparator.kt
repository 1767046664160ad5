/*
 * Orders Bluetooth devices so the ones the panel reports as connected come before the rest.
 */
package com.elvinor.braindesktop

import android.bluetooth.BluetoothDevice

class BtDeviceComparator(
    private val panel: QuickPanel
) : Comparator<BluetoothDevice> {
    /**
     * Arguments are swapped: a connected and b not gives compareValues(false, true) = -1, so a
     * sorts first.
     */
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int =
        compareValues(panel.isConnected(b), panel.isConnected(a))
}
