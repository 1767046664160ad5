/*
 * Content thumbnails for the file grid: load decodes an image, or a frame of a video, on the IO
 * dispatcher, scaled so its longer side is at most px, and hands it to the ImageView on the main
 * thread. The view's tag names the file it shows; a view rebound to another file in the meantime
 * keeps its new content, and a file that can't be decoded leaves the kind icon in place.
 */
package com.elvinor.braindesktop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Thumbs {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun load(f: File, px: Int, iv: ImageView) {
        iv.tag = f
        scope.launch {
            val bmp = runCatching { decode(f, px) }.getOrNull() ?: return@launch
            withContext(Dispatchers.Main) {
                // The adapter clears the tag on every bind, so a recycled row no longer matches.
                if (iv.tag == f) iv.setImageBitmap(bmp)
            }
        }
    }

    private fun decode(f: File, px: Int): Bitmap? {
        val full = if (FileKinds.isVideo(f)) {
            val r = MediaMetadataRetriever()
            try { r.setDataSource(f.absolutePath); r.frameAtTime } finally { r.release() }
        } else {
            // Bounds first, then a power-of-two sample that stays at least px on the shorter side.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, o)
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = Wallpaper.sample(o, px, px) })
        } ?: return null
        val scale = px.toFloat() / maxOf(full.width, full.height)
        if (scale >= 1f) return full
        return Bitmap.createScaledBitmap(full, (full.width * scale).toInt().coerceAtLeast(1),
            (full.height * scale).toInt().coerceAtLeast(1), true)
    }
}
