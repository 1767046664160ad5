/*
 * Decodes a wallpaper at the given target size on the IO dispatcher, then sets the resulting
 * bitmap on the image view back in the caller's context.
 */
package com.elvinor.braindesktop

import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class WallpaperThumbLoader(
    private val view: ImageView,
    private val activity: SettingsActivity,
    private val id: String,
    private val tw: Int,
    private val th: Int
) {
    suspend fun load() {
        val bmp = withContext(Dispatchers.IO) {
            Wallpaper.decode(activity, id, tw, th)
        }
        view.setImageBitmap(bmp)
    }
}
