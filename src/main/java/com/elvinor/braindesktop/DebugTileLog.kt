/*
 * Logs a tile action's Boolean result at info level under the tag BDDebug.
 */
package com.elvinor.braindesktop

import android.util.Log

internal object DebugTileLog : Function1<Boolean, Unit> {
  override fun invoke(p: Boolean): Unit {
    Log.i("BDDebug", "tile ok=" + p)
  }
}
