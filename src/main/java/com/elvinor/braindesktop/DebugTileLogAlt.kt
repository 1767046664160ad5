/*
 * Logs whether a tile action succeeded, at info level under the BDDebug tag.
 */
package com.elvinor.braindesktop

import android.util.Log

internal object DebugTileLogAlt : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        Log.i("BDDebug", "tile ok=$ok")
    }
}
