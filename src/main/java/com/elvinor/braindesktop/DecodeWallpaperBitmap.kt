/*
 * Decodes the wallpaper at display size, then prefers a hardware-backed copy of that bitmap.
 */
package com.elvinor.braindesktop

import android.graphics.Bitmap
import android.util.DisplayMetrics

suspend fun decodeWallpaperBitmap(activity: MainActivity, uri: String, dm: DisplayMetrics): Bitmap? {
    val decoded = Wallpaper.decode(activity, uri, dm.widthPixels, dm.heightPixels) ?: return null
    // If copying throws or yields null, the software bitmap is returned unrecycled; on success it
    // is recycled.
    return runCatching { decoded.copy(Bitmap.Config.HARDWARE, false) }.getOrNull()?.also {
        decoded.recycle()
    } ?: decoded
}
