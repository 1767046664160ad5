/*
 * Loads a picked image off the main thread and saves a shrunk PNG copy; only on success does it
 * mark the start icon custom, relabel the button and refresh the taskbar, otherwise it shows a
 * toast.
 */
package com.elvinor.braindesktop

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode + downsize the picked image into app files/start_icon.png. */
private suspend fun SettingsActivity.pickStartIcon(uri: Uri) {
    val ok = withContext(Dispatchers.IO) {
        // Any exception, including the !! checks on a null stream or bitmap, yields false.
        runCatching {
            val bmp = contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            var scaled = bmp!!
            val big = maxOf(bmp.width, bmp.height)
            // A 512x256 image gets factor 0.25 and becomes 128x64; smaller images are saved
            // unscaled.
            val factor = 128f / big
            if (factor < 1f) scaled = android.graphics.Bitmap.createScaledBitmap(
                bmp, (bmp.width * factor).toInt().coerceAtLeast(1),
                (bmp.height * factor).toInt().coerceAtLeast(1), true)
            java.io.FileOutputStream(java.io.File(filesDir, "start_icon.png")).use {
                scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }
            true
        }.getOrDefault(false)
    }
    if (!ok) { Toast.makeText(this, "Can't read that image", Toast.LENGTH_SHORT).show(); return }
    Prefs.setStartIcon(this, "custom")
    startIconBtn?.text = startIconLabel("custom") + "  ▾"
    Taskbar.refreshAlignment()
}
