/*
 * Tile-click callback that hands the tile key to the panel's clickTile and chains a BtDetailReopen
 * to run once the click is handled.
 */
package com.elvinor.braindesktop

import android.os.Build

internal class BtDetailClickTile(
    private val panel: QuickPanel,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        // On API 34 and above the second argument is "bluetooth_toggle"; below that it is null.
        panel.clickTile(
            key,
            if (Build.VERSION.SDK_INT >= 34) "bluetooth_toggle" else null,
            BtDetailReopen(panel)
        )
    }
}
