/*
 * Decodes a picked image twice, first for its size only and then subsampled. It scales the result
 * down to fit 128 px and writes it as a PNG in app storage. Any exception, including a null stream
 * or bitmap, makes save return false.
 */
package com.elvinor.braindesktop

import android.graphics.Bitmap
import android.net.Uri

import java.io.File

internal class StartIconSaver(private val activity: SettingsActivity, private val uri: Uri) {
    suspend fun save(): Boolean = runCatching {
        val b = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)!!.use {
            android.graphics.BitmapFactory.decodeStream(it, null, b)
        }
        // Power-of-two subsample that keeps the longer side at about 128 px or more
        var s = 1
        // For a 1000 x 600 image, 1000/2 is 500 and 1000/4 is 250, but 1000/8 is 125, so s stops
        // at 4 and the decode is about 250 px wide.
        while (maxOf(b.outWidth, b.outHeight) / (s*2) >= 128) s *= 2
        val o = android.graphics.BitmapFactory.Options().apply { inSampleSize = s }
        var bmp = activity.contentResolver.openInputStream(uri)!!.use {
            android.graphics.BitmapFactory.decodeStream(it, null, o)!!
        }
        // That 250 px side then scales to 128, while a decode already at 128 px or less is left as
        // is.
        val k = 128f / maxOf(bmp.width, bmp.height)
        if (k < 1f) bmp = Bitmap.createScaledBitmap(
            bmp, (bmp.width*k).toInt().coerceAtLeast(1), (bmp.height*k).toInt().coerceAtLeast(1), true)
        File(activity.filesDir, "start_icon.png")
            .outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.isSuccess
}
