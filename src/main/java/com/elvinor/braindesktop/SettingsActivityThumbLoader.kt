/*
 * Decodes a wallpaper thumbnail at the requested size on the IO dispatcher, then sets it on the
 * view in the caller's context.
 */
package com.elvinor.braindesktop

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadThumb(view: ImageView, activity: SettingsActivity, id: String, tw: Int, th: Int) {
    view.setImageBitmap(withContext(Dispatchers.IO) { Wallpaper.decode(activity, id, tw, th) })
}
