/*
 * Decodes a wallpaper preview at 240x135 dp off the main thread, then shows it in the given view.
 */
package com.elvinor.braindesktop

import android.widget.ImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun SettingsActivity.refreshWallpaperPreview(view: ImageView, uri: String) {
    val bmp = withContext(Dispatchers.IO) {
        Wallpaper.decode(this@refreshWallpaperPreview, uri, dp(240), dp(135))
    }
    view.setImageBitmap(bmp)
}
