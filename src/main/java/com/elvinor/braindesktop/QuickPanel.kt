/*
 * The quick panel opened from the tray: Wi-Fi, Bluetooth, DND, airplane, rotation, night display,
 * battery saver and location tiles, brightness and volume sliders, and the Wi-Fi, Bluetooth and
 * volume details.
 */
package com.elvinor.braindesktop

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

class QuickPanel(val ctx: Context, private val overlay: Boolean) {

    /** One toggle tile of the panel. */
    class Tile

    val body: View = LinearLayout(ctx)

    /** True while a connect runs; taps are ignored meanwhile. */
    var busy = false

    fun show() {}

    fun refresh() {}

    fun systemToggle(key: String): (Tile) -> Unit = {}

    fun clickTile(key: String, thenViewId: String?, done: () -> Unit) {}

    fun open(intent: Intent) {}

    fun ask(d: Disclosure, settings: Intent) {}

    fun wifiDetail() {}

    fun toggleWifi(done: () -> Unit) {}

    fun btDetail() {}

    fun isConnected(device: BluetoothDevice): Boolean = false

    fun btOn(): Boolean = false

    fun volumeDetail() {}

    companion object {
        fun directInt(on: Boolean): Int = if (on) 1 else 0
    }
}
