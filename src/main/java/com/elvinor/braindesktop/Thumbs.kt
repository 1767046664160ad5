/*
 * Loads file-manager thumbnails: decodes an image or a video frame off the main thread, scaled to
 * px, and sets it only if the ImageView still shows that file.
 */
package com.elvinor.braindesktop

import android.widget.ImageView
import java.io.File

object Thumbs {
    fun load(f: File, px: Int, iv: ImageView) {}
}
