package com.elvinor.braindesktop

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the wallpaper as a 240x135 dp thumbnail off the main thread and shows it in the preview.
suspend fun updateWallpaperPreview(view: ImageView, activity: SettingsActivity, uri: String) {
    val bitmap = withContext(Dispatchers.IO) {
        Wallpaper.decode(activity, uri, activity.dp(240), activity.dp(135))
    }
    // Set after withContext returns, so the view is touched on the caller's dispatcher, not IO.
    view.setImageBitmap(bitmap)
}
