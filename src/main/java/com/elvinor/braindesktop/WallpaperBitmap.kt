/*
 * Decodes the wallpaper at uri, passing the screen's pixel width and height to Wallpaper.decode.
 */
package com.elvinor.braindesktop

import android.graphics.Bitmap
import android.util.DisplayMetrics

internal fun decodeWallpaper(activity: MainActivity, uri: String, dm: DisplayMetrics): Bitmap? =
    Wallpaper.decode(activity, uri, dm.widthPixels, dm.heightPixels)
