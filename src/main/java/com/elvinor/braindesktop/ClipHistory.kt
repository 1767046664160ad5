/*
 * Keeps a clipboard history. grab() runs grabNow on a single-thread executor; grabNow reads the
 * current clip, skips repeats, marked clips and sensitive clips, and passes the rest to add(),
 * which stores text inline and images as PNGs. Every change goes through edit(), which re-reads
 * state.json under a monitor and a file lock, applies a transform, trims to the limits, writes
 * through a temp-file rename and deletes orphaned PNGs. state() serves reads from a copy cached
 * against the file's mtime. copy() puts a stored item back on the clipboard with a marker and
 * moves it to the top.
 */
package com.elvinor.braindesktop

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import kotlin.math.max

// Clipboard history stored under filesDir/clips/: the state as one JSON
// document and each image as its own PNG.  Once either the count or the size
// limit is hit, the oldest unpinned items are dropped.
//
// Every state edit is read-modify-write against the file.  The monitor plus a
// file lock make the whole pass atomic, and the state is re-read INSIDE the
// lock, so each edit always builds on what is on disk.
object ClipHistory {

    /**
     * The id is the capture time in milliseconds, and it also names the PNG. text is null for
     * images. bytes is the PNG file length for an image, or the UTF-8 byte count for text.
     */
    data class Item(
        val id: Long,
        val text: String?,
        val image: Boolean,
        val pinned: Boolean,
        val time: Long,
        val bytes: Long,
        // URI string of a captured image.  It lets a recopy of the same image
        // be found without decoding anything.
        val src: String? = null,
    )

    /**
     * These defaults are also the fallback when state.json is missing or unparsable. items is
     * newest-first, because add() and moveTop() prepend.
     */
    data class State(
        val on: Boolean = true,
        val max: Int = 25,
        val mb: Int = 10,
        // Timestamp of the last clipboard content handled, so the same clip
        // is not processed twice.
        val seen: Long = 0,
        val items: List<Item> = emptyList(),
    )

    val MAX_OPTIONS = listOf(25, 50, 100)
    val MB_OPTIONS = listOf(5, 10, 25, 50)

    // Set on clips placed by copy(), so grabNow does not capture them again.
    private const val MARK = "com.elvinor.braindesktop.FROM_HISTORY"

    // Only one grabber at a time, and never on a UI thread.
    private val io = Executors.newSingleThreadExecutor()

    // One reused handler for every callback back on the UI thread.
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // The parsed state is memoised against the file mtime instead of re-read
    // on each call.  edit() clears the stamp when it writes, so two quick
    // writes inside the same millisecond cannot serve stale data.
    @Volatile private var cache = State()
    /**
     * A value of -1 never equals a real stamp (an mtime, or 0 for a missing file), so the first
     * state() call always reads the file.
     */
    @Volatile private var cacheAt = -1L

    private fun dir(c: Context) = File(c.filesDir, "clips").apply { mkdirs() }
    private fun file(c: Context) = File(dir(c), "state.json")
    fun imageFile(c: Context, id: Long) = File(dir(c), "$id.png")

    /**
     * Returns the memoised State while the file's mtime is unchanged. A missing file gives stamp
     * 0, and read() then caches State() defaults.
     */
    fun state(c: Context): State {
        val f = file(c)
        val stamp = if (f.exists()) f.lastModified() else 0L
        if (stamp != cacheAt) {
            cache = read(f)
            cacheAt = stamp
        }
        return cache
    }
    fun items(c: Context) = state(c).items

    /**
     * Any exception, such as a missing file, bad JSON, or one item without "id", makes the whole
     * result fall back to State(). Absent top-level fields take the same defaults as State.
     */
    private fun read(f: File): State = runCatching {
        val o = JSONObject(f.readText())
        val arr = o.optJSONArray("items") ?: JSONArray()
        State(
            on = o.optBoolean("on", true),
            max = o.optInt("max", 25),
            mb = o.optInt("mb", 10),
            seen = o.optLong("seen"),
            items = (0 until arr.length()).map { i ->
                val entry = arr.getJSONObject(i)
                // The arguments are positional, in the order of Item's constructor: id, text,
                // image, pinned, time, bytes, src.
                Item(
                    entry.getLong("id"),
                    if (entry.has("text")) entry.getString("text") else null,
                    entry.optBoolean("image"),
                    entry.optBoolean("pinned"),
                    entry.optLong("time"),
                    entry.optLong("bytes"),
                    if (entry.has("src")) entry.getString("src") else null
                )
            }
        )
    }.getOrDefault(State())

    // Never rewrite state.json in place: it is written to a temp file and
    // renamed, so a reader never parses it half-written.
    //
    // One writer at a time: the monitor serialises writers inside the process
    // and the file lock keeps other processes from interleaving.
    @Synchronized
    private fun edit(c: Context, f: State.() -> State) {
        val d = dir(c)
        RandomAccessFile(File(d, ".lock"), "rw").use { raf ->
            raf.channel.lock().use {
                // Reads the file directly rather than through state(), so the transform sees
                // writes made by other processes since the cache was filled.
                val state = read(file(c))
                // Trimming runs after every transform, so any edit, including setMax or setMb,
                // enforces both limits.
                val edited = state.f()
                val next = trim(edited)
                val o = JSONObject()
                    .put("on", next.on)
                    .put("max", next.max)
                    .put("mb", next.mb)
                    .put("seen", next.seen)
                val arr = JSONArray()
                next.items.forEach {
                    val m = JSONObject()
                        .put("id", it.id)
                        .put("image", it.image)
                        .put("pinned", it.pinned)
                        .put("time", it.time)
                        .put("bytes", it.bytes)
                    // Null text and src are omitted, and read() maps an absent key back to null
                    // through has().
                    it.text?.let { t -> m.put("text", t) }
                    it.src?.let { s -> m.put("src", s) }
                    arr.put(m)
                }
                o.put("items", arr)
                val tmp = File(d, "state.json.tmp")
                tmp.writeText(o.toString())
                tmp.renameTo(file(c))
                // Forces the next state() call to re-read even if the new file keeps the previous
                // mtime.
                cacheAt = -1L

                // Drop images nothing references any more (removed, or trimmed
                // past either limit) — computed here so cleanup can never race
                // a write.
                val keep = next.items.map { it.id }.toSet()
                // Images listed before or added by the edit and absent afterwards are deleted, so a
                // PNG dropped by trim, a new one too, goes in the same pass.
                (state.items + edited.items).filter { it.image && it.id !in keep }.forEach { imageFile(c, it.id).delete() }
            }
        }
    }

    // Trimming both the count and the size, dropping from the oldest end and
    // leaving pinned items out of reach.
    internal fun trim(s: State): State {
        val items = s.items.toMutableList()
        // For example, mb = 10 gives a budget of 10,485,760 bytes.
        val budget = s.mb * 1048576L
        // Items are newest-first, so the last unpinned index is the oldest. With max = 25, 27
        // items and the oldest one pinned, the loop removes the second- and third-oldest.
        while (items.size > s.max || items.sumOf { it.bytes } > budget) {
            val victim = items.indexOfLast { !it.pinned }
            // When only pinned items remain, the result may still exceed max or the budget.
            if (victim < 0) break // everything left is pinned
            items.removeAt(victim)
        }
        return s.copy(items = items)
    }

    fun setOn(c: Context, on: Boolean) = edit(c) {
        // Turning it off drops the unpinned items.  Turning it back on does
        // not restore what was wiped.
        copy(on = on, items = if (on) items else items.filter { it.pinned })
    }
    fun setMax(c: Context, max: Int) = edit(c) { copy(max = max) }
    fun setMb(c: Context, mb: Int) = edit(c) { copy(mb = mb) }
    /**
     * An unknown id leaves the items unchanged. An image's PNG is deleted by edit() once its item
     * is gone.
     */
    fun remove(c: Context, id: Long) = edit(c) { copy(items = items.filter { it.id != id }) }
    fun pin(c: Context, id: Long, pinned: Boolean) = edit(c) {
        copy(items = items.map { if (it.id == id) it.copy(pinned = pinned) else it })
    }
    fun clear(c: Context) = edit(c) { copy(items = items.filter { it.pinned }) }

    // Captures the current clip on the executor; done, if given, is posted
    // back to the main thread afterwards.
    fun grab(c: Context, done: (() -> Unit)? = null) {
        // Uses the application context so the queued task does not hold onto an Activity.
        val app = c.applicationContext
        io.execute {
            // Failures are swallowed, and done is still posted.
            runCatching { grabNow(app) }
            if (done != null) main.post { done() }
        }
    }

    private fun grabNow(app: Context) {
        // Uses the cached state for the early checks. Only edits re-read the file under the lock.
        val s = state(app)
        if (!s.on) return
        val cm = app.getSystemService(ClipboardManager::class.java) ?: return
        val desc = cm.primaryClipDescription ?: return
        val stamp = desc.timestamp
        // A zero timestamp never counts as already seen, so such clips always reach add(), which
        // then relies on its own duplicate checks.
        if (stamp == s.seen && stamp != 0L) return
        // Our own copies and sensitive clips are only marked as seen, never
        // stored.
        if (desc.extras?.getBoolean(MARK) == true || sensitive(desc)) {
            // Recording the stamp lets the next grab of the same clip stop at the check above.
            edit(app) { copy(seen = stamp) }
            return
        }
        val clip = cm.primaryClip ?: return
        add(app, clip, stamp)
    }

    // Clips flagged as sensitive (passwords and the like) or coming from a
    // remote device are not kept.
    private fun sensitive(d: ClipDescription): Boolean {
        val e = d.extras ?: return false
        return e.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) ||
            e.getBoolean("android.content.extra.IS_REMOTE_DEVICE")
    }

    private fun add(c: Context, clip: ClipData, stamp: Long) {
        if (clip.itemCount == 0) return
        val first = clip.getItemAt(0)
        // Only the first item counts: an image URI, otherwise its text.
        val uri = first.uri
        // The content resolver's type for the URI wins. The description's first image/ type is
        // used only when that lookup returns null or throws.
        val mime = uri?.let { runCatching { c.contentResolver.getType(it) }.getOrNull() }
            ?: (0 until clip.description.mimeTypeCount)
                .map(clip.description::getMimeType)
                .firstOrNull { it.startsWith("image/") }
        val now = System.currentTimeMillis()

        if (uri != null && mime?.startsWith("image/") == true) {
            val src = uri.toString()
            // Already kept for this exact image: stamp it, move it to the top,
            // and never touch the decoder at all.
            val dup = items(c).firstOrNull { it.src == src }
            if (dup != null) {
                edit(c) { moveTop(this, dup.id, stamp) }
                return
            }
            val bmp = decode(c, uri) ?: return
            // Fresh image: stored as a PNG named after its id.
            val out = imageFile(c, now)
            val ok = runCatching {
                // compress returns false on failure, and an exception also yields false, so the
                // partial file is deleted.
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.getOrDefault(false)
            if (!ok) { out.delete(); return }
            // An image larger than the whole budget is rejected here. Otherwise trim would evict
            // every older unpinned item before finally evicting the new one.
            if (out.length() > state(c).mb * 1048576L) { out.delete(); return }
            edit(c) {
                copy(
                    seen = stamp,
                    items = listOf(Item(now, null, true, false, now, out.length(), src)) + items
                )
            }
        } else {
            // Non-image items, including URIs that are not images, are stored as their coerced
            // text. Blank text is ignored.
            val text = first.coerceToText(c)?.toString()?.takeIf { it.isNotBlank() } ?: return
            val bytes = text.toByteArray().size.toLong()
            // In the same pass as the write, so the size limit can never be
            // read, measured, and stale by the time the edit lands.
            edit(c) {
                // Duplicates are matched by exact text among text items only, inside the lock,
                // against fresh state.
                val same = items.firstOrNull { !it.image && it.text == text }
                when {
                    same != null -> moveTop(this, same.id, stamp)
                    // Oversized text is only marked as seen, for the same reason as oversized
                    // images.
                    bytes > mb * 1048576L -> copy(seen = stamp)
                    else -> copy(
                        seen = stamp,
                        items = listOf(Item(now, text, false, false, now, bytes)) + items
                    )
                }
            }
        }
    }

    // Recopying something already kept refreshes its timestamp instead of
    // leaving it buried under newer, irrelevant clips.
    fun moveTop(s: State, id: Long, stamp: Long): State {
        // If the id is gone, for example because another edit removed it, only seen is updated.
        val item = s.items.firstOrNull { it.id == id } ?: return s.copy(seen = stamp)
        return s.copy(
            seen = stamp,
            items = listOf(item.copy(time = System.currentTimeMillis())) + s.items.filter { it.id != id }
        )
    }

    // Large source images are downsampled by powers of two towards
    // IMAGE_SIDE before being stored.
    private fun decode(c: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        c.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // For example, a 5000×3000 source gives 5000/2 = 2500 ≥ 1280, so sample becomes 2; then
        // 5000/4 = 1250 < 1280 stops the loop. The image decodes at about 2500×1500, and its
        // longest side stays at or above IMAGE_SIDE.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= IMAGE_SIDE) sample *= 2
        c.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    private const val IMAGE_SIDE = 1280

    // Thumbnails decode on the executor, never on the UI thread, downsampled
    // towards side; the result is delivered on the main thread.
    fun thumb(c: Context, item: Item, side: Int, done: (Bitmap?) -> Unit) {
        // Runs on the same single executor as grabs, so a thumbnail waits behind any queued
        // capture.
        io.execute {
            val path = imageFile(c, item.id)
            val bmp = runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path.path, bounds)
                var sample = 1
                while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= side) sample *= 2
                BitmapFactory.decodeFile(path.path, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
            // done receives null when the PNG is missing or cannot be decoded.
            main.post { done(bmp) }
        }
    }

    // Puts an item back on the clipboard, marked so grabNow skips it, and
    // moves it to the top of the history.
    fun copy(c: Context, item: Item): Boolean = runCatching {
        val cm = c.getSystemService(ClipboardManager::class.java)
        val clip = if (item.image) {
            // The authority is the package name plus ".files", and it must match a FileProvider
            // that can serve filesDir/clips.
            val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", imageFile(c, item.id))
            ClipData.newUri(c.contentResolver, "Image", uri)
        } else {
            ClipData.newPlainText("Text", item.text)
        }
        // grabNow reads this flag from the primary clip description and only records the clip as
        // seen.
        clip.description.extras = PersistableBundle().apply { putBoolean(MARK, true) }
        cm.setPrimaryClip(clip)
        // Passing the current seen leaves it unchanged. The edit is queued after any pending grab,
        // and the method returns true before it runs.
        io.execute { edit(c.applicationContext) { moveTop(this, item.id, seen) } }
        true
    }.getOrDefault(false)
}
