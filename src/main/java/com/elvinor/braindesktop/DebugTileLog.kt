/*
 * Logs a tile action's Boolean result at info level under the tag BDDebug.
 */
package com.elvinor.braindesktop

import android.util.Log

internal object DebugTileLog : (Boolean) -> Unit {
  override fun invoke(ok: Boolean): Unit {
    Log.i("BDDebug", "tile ok=" + ok)
  }
}
