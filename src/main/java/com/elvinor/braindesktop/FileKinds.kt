/*
 * Sorts files by lowercase extension to choose an icon, a type label and whether a thumbnail can
 * be made, and formats byte counts for display.
 */
package com.elvinor.braindesktop

import java.io.File
import java.util.Locale

object FileKinds {
    private val image = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "svg")
    private val audio = setOf("mp3", "wav", "flac", "ogg", "m4a", "aac", "opus")
    private val video = setOf("mp4", "mkv", "avi", "mov", "webm", "3gp")

    fun ext(f: File) = f.extension.lowercase(Locale.ROOT)

    fun isVideo(f: File) = ext(f) in video

    /**
     * SVG counts as an image for the icon but gets no thumbnail, and directories never qualify
     * because isFile is required.
     */
    fun hasThumbnail(f: File) = f.isFile && (ext(f) in image && ext(f) != "svg" || ext(f) in video)

    fun icon(f: File): Int = when {
        f.isDirectory -> R.drawable.ic_folder
        ext(f) in image -> R.drawable.ic_file_image
        ext(f) in audio -> R.drawable.ic_file_audio
        ext(f) in video -> R.drawable.ic_file_video
        ext(f) == "apk" -> R.drawable.ic_file_apk
        else -> R.drawable.ic_file
    }

    /** Type column: "PNG file", "MP4 file", "File folder". */
    fun typeLabel(f: File): String = when {
        f.isDirectory -> "File folder"
        ext(f).isEmpty() -> "File"
        else -> ext(f).uppercase(Locale.ROOT) + " file"
    }

    fun formatSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var d = bytes / 1024.0
        var i = 0
        // The i < 3 cap stops at TB, so 2^50 bytes reads 1024 TB; 1536 bytes gives 1.5 KB, and
        // 150000 bytes gives 146 KB because values of 100 or more drop the decimal.
        while (d >= 1024.0 && i < 3) { d /= 1024; i++ }
        // no decimals once the value reaches three digits
        return String.format(Locale.getDefault(), if (d >= 100.0) "%.0f %s" else "%.1f %s", d, units[i])
    }
}
