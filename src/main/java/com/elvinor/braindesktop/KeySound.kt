package com.elvinor.braindesktop

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.FileObserver
import android.os.SystemClock
import android.view.KeyEvent
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

// Key click sounds: each profile is synthesized or decoded once, then mixed on a
// dedicated thread into a low-latency AudioTrack.
object KeySound {

    class Config(
        var volume: Int = 60,
        var cap: Int = 100,   // output ceiling, %
        var offset: Int = 0,   // ms of delay before a key's sound starts
        // random per-key pitch variation, %
        var pitchVar: Int = 0,
        var release: Boolean = true,
        val slots: Array<String> = arrayOf(OFF, SAME, SAME, SAME),
        val curve: IntArray = intArrayOf(600, 10, 25, 40, 40),
    ) {
        // What a slot resolves to: "same" falls back to slot 0.
        fun profile(slot: Int): String {
            val v = slots[slot]
            return if (v == SAME) slots[0] else v
        }

        // Which custom file backs a slot: a slot left on "same" uses slot 0's file.
        fun fileSlot(slot: Int) = if (slots[slot] == SAME) 0 else slot
    }

    const val OFF = "off"
    const val SAME = "same"
    const val MECHANICAL = "mechanical"
    const val TYPEWRITER = "typewriter"
    const val CURVE = "curve"
    const val FILE = "file"

    // Synth parameters per built-in profile: pitch Hz, attack x0.1 ms, decay ms,
    // click %, thock %.
    private val PRESETS: Map<String, IntArray> = mapOf(
        "red" to intArrayOf(420, 10, 24, 15, 50),
        "blue" to intArrayOf(2200, 5, 16, 90, 10),
        "brown" to intArrayOf(700, 10, 20, 40, 35),
        "black" to intArrayOf(300, 15, 30, 10, 70),
        "silver" to intArrayOf(950, 5, 12, 25, 20),
        "box" to intArrayOf(180, 20, 40, 30, 90),
    )

    val PROFILES: List<Pair<String, String>> = listOf(
        OFF to "Off",
        "red" to "Red (linear)",
        "blue" to "Blue (clicky)",
        "brown" to "Brown (tactile)",
        "black" to "Black (heavy linear)",
        "silver" to "Silver (fast linear)",
        "box" to "Box (thocky)",
        TYPEWRITER to "Typewriter",
        MECHANICAL to "Mechanical",
        CURVE to "My curve",
        FILE to "My file",
    )

    // Rows of the custom curve: label, min, max, and unit.
    val CURVE_ROWS: List<Pair<Triple<String, Int, Int>, String>> = listOf(
        Triple("Pitch", 100, 3000) to "Hz",
        Triple("Attack", 0, 100) to "x0.1 ms",
        Triple("Decay", 5, 120) to "ms",
        Triple("Click", 0, 100) to "%",
        Triple("Thock", 0, 100) to "%",
    )

    // Keys that can carry their own profile.
    val SLOTS: List<Pair<String, String>> = listOf(
        "other" to "Other keys",
        "space" to "Space",
        "enter" to "Enter",
        "back" to "Backspace",
    )

    /**
     * One slot is always left unused so that a full ring can be told apart from an empty one.
     */
    private const val RING = 64
    /**
     * The preview sound is kept at index 4 of the bank's press and release arrays, after the four
     * key slots.
     */
    private const val PREVIEW = 4

    private var app: Context? = null
    private var thread: Thread? = null
    private var observer: FileObserver? = null

    @Volatile
    private var running = false

    @Volatile
    private var bank: Bank? = null

    private var rate = 48000
    private var burst = 192

    private class Bank(
        // index 4 is the preview slot
        val press: Array<FloatArray?>,
        val release: Array<FloatArray?>,
        val volume: Float,
        val cap: Float,
        val offsetFrames: Int,
        val pitchVar: Float,
    )

    // --- the producer side --------------------------------------------------

    private val lock = Object()

    private val ringSlot = IntArray(RING)

    // Whether the queued event is a key release.
    private val ringRelease = BooleanArray(RING)
    private val ringEv = LongArray(RING)

    @Volatile
    private var head = 0

    @Volatile
    private var tail = 0

    // Queues the press or release sound of a key event for the mixer.
    fun key(keyCode: Int, down: Boolean, eventTime: Long) {
        val b = bank ?: return
        val slot = slotFor(keyCode)
        val tap = if (down) b.press[slot] else b.release[slot]
        if (tap == null || b.volume == 0f) return
        trigger(slot, release = !down, eventTime = eventTime)
    }

    private fun trigger(slot: Int, release: Boolean, eventTime: Long) {
        synchronized(lock) {
            // head == tail means empty, so the ring holds at most RING - 1 = 63 events.
            val next = (head + 1) % RING
            if (next == tail) return // ring full: drop the event
            ringSlot[head] = slot
            ringRelease[head] = release
            // uptimeMillis is converted to nanoseconds, the unit of ts.nanoTime that mixLoop
            // subtracts it from.
            ringEv[head] = eventTime * 1_000_000L
            head = next
            lock.notifyAll()
        }
    }

    // Plays a profile once through the preview slot, without changing the live slots.
    fun preview(c: Context, profile: String, fileSlot: Int) {
        if (!running) start(c, watch = false)
        reload(c)
        val current = bank ?: return
        val cfg = config(c)
        val (press, rel) = build(c, cfg, profile, fileSlot, rate)
        // The preview sound is written straight into the live bank's arrays. reload() copies index
        // 4 forward under the same lock, so the preview sound stays until it is replaced, even when
        // a reload that began before it ends after it.
        val live = synchronized(this) {
            (bank ?: current).also { it.press[PREVIEW] = press; it.release[PREVIEW] = rel.takeIf { cfg.release } }
        }
        if (press == null) return
        trigger(PREVIEW, release = false, eventTime = SystemClock.uptimeMillis())
        // the release sound follows after a short pause
        SystemClock.sleep(110)
        if (live.release[PREVIEW] != null) trigger(PREVIEW, release = true, eventTime = SystemClock.uptimeMillis())
    }

    // --- the mixer side -----------------------------------------------------

    @Synchronized
    fun start(c: Context, watch: Boolean) {
        if (running) return
        val appContext = c.applicationContext
        app = appContext
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()
            ?.takeIf { it in 8000..192000 } ?: 48000
        // The output period the device reports.
        burst = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)?.toIntOrNull()
            ?.takeIf { it in 16..4096 } ?: 192
        running = true
        // The bank is loaded on this thread, so start() returns before decoding finishes.
        val t = Thread { reload(appContext); mixLoop(appContext) }.apply {
            name = "KeySound"
            priority = Thread.MAX_PRIORITY
        }
        thread = t
        t.start()
        if (watch) {
            observer = object : FileObserver(
                appContext.filesDir.path,
                FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.DELETE
            ) {
                override fun onEvent(event: Int, path: String?) {
                    // Reload when the settings or a custom sound change; the stats
                    // file does not affect the sound.
                    if (path != null && path.startsWith("key_sound") && !path.endsWith(".tmp")
                        && path != "key_sound_stats") reload(appContext)
                }
            }.also { it.startWatching() }
        }
    }

    @Synchronized
    fun stop() {
        observer?.stopWatching()
        observer = null
        running = false
        synchronized(lock) { lock.notifyAll() }
        // The mixer thread sees running == false and exits on its own.
        thread = null
        // With bank null, key() returns early and the mixer drops queued keys.
        bank = null
    }

    fun reload(c: Context) {
        val cfg = config(c)
        val press = arrayOfNulls<FloatArray>(5)
        val release = arrayOfNulls<FloatArray>(5)
        // Each distinct sound is built once. Custom files are keyed by the slot
        // whose file they use, since each slot can have its own.
        val built = HashMap<String, Pair<FloatArray?, FloatArray?>>()
        for (i in 0..3) {
            val p = cfg.profile(i)
            val fs = cfg.fileSlot(i)
            // Each custom file gets its own key, such as "file2", while a preset is keyed by its
            // name. Slots with the same key share one built array.
            val key = if (p == FILE) FILE + fs else p
            val (pv, rv) = built.getOrPut(key) { build(c, cfg, p, fs, rate) }
            press[i] = pv
            // Release sounds are only used when the setting is on.
            release[i] = if (cfg.release) rv else null
        }
        // A preview in flight survives a reload: preview writes it under this lock too.
        synchronized(this) {
            val prev = bank
            if (prev != null) {
                press[PREVIEW] = prev.press[PREVIEW]
                release[PREVIEW] = prev.release[PREVIEW]
            }
            // Offset is turned into whole frames, for example 25 ms at 48000 Hz gives 1200. Volume and
            // cap become fractions of 1.
            bank = Bank(press, release, cfg.volume / 100f, cfg.cap / 100f, cfg.offset * rate / 1000, cfg.pitchVar / 100f)
        }
    }

    // Which slot a key plays: 0 other keys, 1 space, 2 enter, 3 backspace/delete.
    fun slotFor(keyCode: Int): Int = when (keyCode) {
        KeyEvent.KEYCODE_SPACE -> 1
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 2
        KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> 3
        else -> 0
    }

    // Builds the press and release sounds of a profile. Unknown profiles are silent.
    private fun build(ctx: Context, cfg: Config, profile: String, slot: Int, rate: Int): Pair<FloatArray?, FloatArray?> {
        val params = PRESETS[profile] ?: if (profile == CURVE) cfg.curve else null
        if (params != null) {
            return synth(params, rate, false) to synth(params, rate, true)
        }
        // Recorded and custom sounds have no release variant.
        return when (profile) {
            MECHANICAL -> raw(ctx, R.raw.key_mechanical, rate)
            TYPEWRITER -> raw(ctx, R.raw.key_typewriter, rate)
            FILE -> customFile(ctx, slot).takeIf { it.exists() }?.let { decode(rate) { ex -> ex.setDataSource(it.path) } }
            else -> null // OFF and anything unrecognized: silence, not a crash
        } to null
    }

    /**
     * Slot 0 keeps the name "key_sound_custom", and other slots get a suffix such as
     * "key_sound_custom_space". All of these start with "key_sound", so the observer sees them.
     */
    fun customFile(c: Context, slot: Int): File =
        File(c.filesDir, if (slot == 0) "key_sound_custom" else "key_sound_custom_${SLOTS[slot].first}")

    // Copies a picked sound into the given slot's custom file. Returns null on
    // success, or a message for the user.
    fun importCustom(c: Context, uri: Uri, slot: Int = 0): String? {
        // All slots share one temp name, so two imports running at once would clash.
        val tmp = File(c.filesDir, "key_sound_custom.tmp")
        val bad = "Not a sound file Android can play. Use MP3, OGG or WAV."
        val wrote = try {
            c.contentResolver.openInputStream(uri)?.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                ?: run {
                    tmp.delete()
                    return "Can't read that file."
                }
        } catch (_: Exception) {
            tmp.delete()
            return bad
        }
        if (wrote == 0L) {
            // an empty file has nothing to play
            tmp.delete()
            return bad
        }
        // The limit is 2,000,000 bytes as counted by copyTo.
        if (wrote > 2_000_000) {
            tmp.delete()
            return "That file is too big for a key sound (2 MB max)."
        }
        // Check for a short, readable audio track before decoding the file.
        val ex = MediaExtractor()
        try {
            val bytes = try {
                ex.setDataSource(tmp.path)
                val audioTrack = (0 until ex.trackCount).firstOrNull {
                    ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: run {
                    ex.release()
                    tmp.delete()
                    return bad
                }
                val fmt = ex.getTrackFormat(audioTrack)
                if (fmt.containsKey(MediaFormat.KEY_DURATION) &&
                    fmt.getLong(MediaFormat.KEY_DURATION) > 5_000_000) {
                    ex.release()
                    tmp.delete()
                    return "Pick a short sound (5 seconds max)."
                }
                ex.selectTrack(audioTrack)
                // Reads one sample to show the track has data. The buffer is as large as the whole
                // file, so any single sample fits.
                ex.readSampleData(ByteBuffer.allocate(wrote.toInt()), 0)
            } catch (e: Throwable) {
                ex.release()
                throw e
            }
            ex.release()
            if (bytes <= 0) {
                tmp.delete()
                return bad
            }
            // The whole file must decode, not just its header.
            if (decode(48000) { it.setDataSource(tmp.path) } == null) {
                tmp.delete()
                return bad
            }
            // After a successful rename the temp file no longer exists, so the delete below only
            // cleans up on failure.
            val result = if (!tmp.renameTo(customFile(c, slot))) "Can't save that sound." else null
            tmp.delete()
            return result
        } catch (_: Exception) {
            tmp.delete()
            return bad
        }
    }

    /**
     * A missing or unreadable file parses as the empty string, which yields the default Config.
     */
    fun config(c: Context): Config = parse(runCatching { file(c).readText() }.getOrDefault(""))

    fun save(c: Context, cfg: Config) {
        val tmp = File(c.filesDir, "key_sound.tmp")
        // The file is written to a temp name and then renamed, so a reader never sees a
        // half-written file.
        tmp.writeText(format(cfg))
        tmp.renameTo(file(c))
    }

    fun parse(text: String): Config {
        val cfg = Config()
        val lines = text.trim().lines()
        // Legacy single-line format: "<profile> <volume>".
        val first = lines.firstOrNull().orEmpty()
        // A first line with no '=' is taken as the legacy format, and no further lines are read.
        if (first.isNotEmpty() && '=' !in first) {
            val p = first.split(' ')
            cfg.slots[0] = when (p[0]) {
                MECHANICAL -> MECHANICAL
                TYPEWRITER -> TYPEWRITER
                OFF -> OFF
                // the old name for a custom file
                "custom" -> FILE
                else -> OFF
            }
            cfg.volume = p.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 100) ?: 60
            return cfg
        }
        for (ln in lines) {
            val k = ln.substringBefore('=').trim()
            val v = ln.substringAfter('=', "").trim()
            when (k) {
                "volume" -> v.toIntOrNull()?.let { cfg.volume = it.coerceIn(0, 100) }
                "cap" -> v.toIntOrNull()?.let { cfg.cap = it.coerceIn(10, 100) }
                "offset" -> v.toIntOrNull()?.let { cfg.offset = it.coerceIn(0, 200) }
                // "0" turns release sounds off; anything else turns them on.
                "release" -> cfg.release = v != "0"
                "pitch_var" -> v.toIntOrNull()?.let { cfg.pitchVar = it.coerceIn(0, 20) }
                "curve" -> v.split(',').mapNotNull { it.trim().toIntOrNull() }
                    .takeIf { it.size == 5 }?.forEachIndexed { i, n ->
                        // clamp to the range the curve editor offers
                        val r = CURVE_ROWS[i].first
                        cfg.curve[i] = n.coerceIn(r.second, r.third)
                    }
                // Slot lines. Unknown keys or profiles are ignored, leaving the
                // Config default.
                else -> {
                    val i = SLOTS.indexOfFirst { it.first == k }
                    // "same" is only valid for slots other than the root.
                    if (i >= 0 && (PROFILES.any { it.first == v } || (i > 0 && v == SAME))) {
                        cfg.slots[i] = v
                    }
                }
            }
        }
        return cfg
    }

    fun format(c: Config): String = buildString {
        append("volume=${c.volume}\ncap=${c.cap}\noffset=${c.offset}\npitch_var=${c.pitchVar}\n")
        append("release=${if (c.release) 1 else 0}\n")
        SLOTS.forEachIndexed { i, (k, _) -> append("$k=${c.slots[i]}\n") }
        append("curve=${c.curve.joinToString(",")}\n")
    }

    private fun file(ctx: Context) = File(ctx.filesDir, "key_sound")

    private fun statsFile(ctx: Context) = File(ctx.filesDir, "key_sound_stats")

    // The latency summary written by the mixer, or null if there is none yet.
    fun stats(c: Context): String? =
        runCatching { statsFile(c).readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    // Percentiles over the last (up to 64) measured latencies.
    private fun writeStats(ctx: Context, lat: FloatArray, n: Int) {
        // Once more than 64 latencies have been taken, the array holds the last 64 in ring order.
        // The order does not matter because the values are sorted here.
        val s = lat.copyOf(minOf(n, lat.size)).sorted()
        val med = s[s.size / 2]
        // This is the ceil(0.9 * size) - 1 rank. With 64 values it is index 57; with one value it
        // is index 0.
        val p90 = s[minOf(s.size - 1, (s.size * 9 + 9) / 10 - 1)]
        val mx = s.last()
        val txt = "median %.0f ms, p90 %.0f ms, max %.0f ms (%d keys)".format(Locale.US, med, p90, mx, s.size)
        runCatching {
            val tmp = File(ctx.filesDir, "key_sound_stats.tmp")
            tmp.writeText(txt)
            tmp.renameTo(statsFile(ctx))
        }
    }

    // --- synthesis ----------------------------------------------------------

    // Synthesizes a switch click from p = pitch Hz, attack x0.1 ms, decay ms,
    // click %, thock %. Normalized to peak 1 (0.5 for the release sound).
    fun synth(p: IntArray, rate: Int, release: Boolean): FloatArray {
        val base = p[0] * if (release) 1.35f else 1f
        // Attack is given in tenths of a ms. For example 10 is 1 ms, which is 48 frames at 48000
        // Hz.
        val att = p[1] / 10f / 1000f * rate
        val dec = p[2] * (if (release) 0.6f else 1f) / 1000f * rate
        val click = p[3] / 100f * if (release) 0.6f else 1f
        val thock = p[4] / 100f
        // Length is attack plus five decay constants, clamped to 64 frames and 0.3 s. For red at
        // 48000 Hz: 24 ms decay is 1152 frames, times 5 is 5760, plus 48 attack frames gives 5808,
        // about 121 ms.
        val n = (dec * 5 + att).toInt().coerceIn(64, rate * 3 / 10)
        val buf = FloatArray(n)
        // fixed seed, so the same parameters always give the same sound
        val random = Random(7L)
        // The click noise decays with a 4 ms time constant, 192 frames at 48000 Hz.
        val lpc = 0.004f * rate
        var peak = 0f
        var prev = 0f
        for (i in 0 until n) {
            val t = i.toFloat()
            val ramp = if (t < att) t / att else 1f
            val tail = (t - att).coerceAtLeast(0f)
            val body = sin(2 * PI * base * (t / rate)).toFloat() * exp(-tail / dec)
            // an octave below, decaying more slowly: the thock
            val low = sin(base * PI * (t / rate)).toFloat() * exp(-tail / (dec * 1.6f))
            // differenced noise decaying over a few ms: the click
            val noise = random.nextFloat() * 2 - 1f
            val v = ramp * (body * (1f - 0.5f * thock) + low * thock * 0.9f) +
                (noise - prev) * exp(-t / lpc) * click * 1.2f
            buf[i] = v
            if (abs(v) > peak) peak = abs(v)
            prev = noise
        }
        // The floor on peak avoids dividing by zero for an all-silent buffer.
        val gain = (if (release) 0.5f else 1f) / peak.coerceAtLeast(1e-6f)
        // Fade out the last samples so the sound does not end in a click.
        val fade = minOf(64, n)
        for (i in 0 until n) {
            // The last 64 samples get a linear fade to avoid a click at the end.
            val ramp = if (i < n - fade) 1f else (n - i).toFloat() / fade
            buf[i] *= gain * ramp
        }
        return buf
    }

    // Linear resampling of a mono buffer.
    fun resample(src: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to || src.isEmpty()) return src
        // The Long product avoids Int overflow. For example, 44100 samples from 44100 Hz to 48000
        // Hz give 48000 samples.
        val n = (src.size.toLong() * to / from).toInt().coerceAtLeast(1)
        val step = from.toDouble() / to
        val out = FloatArray(n)
        for (i in 0 until n) {
            val pos = i * step
            val k = pos.toInt().coerceAtMost(src.size - 1)
            val frac = (pos - k).toFloat()
            val b = if (k + 1 < src.size) src[k + 1] else src[k]
            out[i] = src[k] + (b - src[k]) * frac
        }
        return out
    }

    // Decodes the first audio track to mono float PCM at the given rate, or null.
    private fun decode(rate: Int, setSource: (MediaExtractor) -> Unit): FloatArray? {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            setSource(ex)
            val t = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val fmt = ex.getTrackFormat(t)
            ex.selectTrack(t)
            var sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var floatPcm = false
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()
            // Starts with room for one second of audio at the source rate.
            var pcm = FloatArray(sampleRate)
            var n = 0
            val info = MediaCodec.BufferInfo()
            var eos = false
            var steps = 0
            // The step cap bounds the loop if the codec never signals end of stream. Each dequeue
            // waits at most 5 ms.
            while (steps++ < 20_000) {
                if (!eos) {
                    val i = codec.dequeueInputBuffer(5_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        val size = ex.readSampleData(buf, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eos = true
                        } else {
                            codec.queueInputBuffer(i, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 5_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f2 = codec.outputFormat
                    sampleRate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatPcm = f2.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f2.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    continue
                }
                if (o < 0) continue
                val buf = codec.getOutputBuffer(o)!!
                buf.order(ByteOrder.LITTLE_ENDIAN)
                (buf as Buffer).position(info.offset)
                (buf as Buffer).limit(info.offset + info.size)
                // Bytes per frame are 2 per channel for 16-bit PCM and 4 for float.
                val frames = info.size / ((if (floatPcm) 4 else 2) * channels)
                // Grows by at least doubling, so appends cost amortized constant time.
                if (n + frames > pcm.size) pcm = pcm.copyOf(maxOf(pcm.size * 2, n + frames))
                repeat(frames) {
                    var s = 0f
                    // Channels are averaged to produce mono.
                    repeat(channels) { s += if (floatPcm) buf.float else buf.short / 32768f }
                    pcm[n++] = s / channels
                }
                codec.releaseOutputBuffer(o, false)
                // stop at the end of the stream or after 5 seconds of audio
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || n > sampleRate * 5) break
            }
            if (n == 0) return null
            // Drop leading near-silence (below 2% of the peak).
            var peak = 0f
            for (k in 0 until n) peak = maxOf(peak, abs(pcm[k]))
            if (peak <= 0f) return null
            val gate = 0.02f * peak
            var a = 0
            // Stopping at n - 1 keeps at least one sample even if everything is below the gate.
            while (a < n - 1 && abs(pcm[a]) < gate) a++
            return resample(pcm.copyOfRange(a, n), sampleRate, rate)
        } catch (_: Exception) {
            return null
        } finally {
            // stop() can throw when the codec never started, and that must not skip the releases
            // below.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            ex.release()
        }
    }

    // Decodes one of the bundled raw recordings.
    private fun raw(ctx: Context, res: Int, rate: Int): FloatArray? = decode(rate) { ex ->
        ctx.resources.openRawResourceFd(res).use { ex.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
    }

    // The mixer thread: takes queued keys off the ring, mixes up to 8 voices into
    // the AudioTrack, and measures key-to-output latency for one key at a time.
    private fun mixLoop(ctx: Context) {
        val voices = arrayOfNulls<FloatArray>(8)
        val voicePos = DoubleArray(8)
        val voiceStep = DoubleArray(8)
        // burst is set in start() before this thread starts. A later start() with a new burst also
        // makes a new thread.
        val buf = ShortArray(burst)
        val ts = AudioTimestamp()
        // the last 64 measured latencies, ms
        val lat = FloatArray(64)

        // xorshift state for the pitch variation
        var rng = 0x2545F491
        var playing = false
        var idleFrames = 0
        var latCount = 0
        var track: AudioTrack? = null
        var statsDirty = false
        var written = 0L
        var pending = -1L // frame index at which the measured key's sound was queued, or -1
        var pendingEv = 0L // that key's event time, ns
        var tries = 0
        var playStart = 0L

        try {
            while (running) {
                val active = voices.any { it != null } || head != tail
                // Silence keeps being written for up to 5 s after the last sound, so the next key
                // does not pay the cost of play() restarting the track.
                if (!active && (!playing || idleFrames > rate * 5)) {
                    // Nothing to play: pause, save the stats, and wait for a key.
                    if (playing) {
                        runCatching { track?.pause() }
                        playing = false
                    }
                    if (statsDirty && latCount > 0) {
                        writeStats(ctx, lat, latCount)
                        statsDirty = false
                    }
                    // stop() notifies the lock, so this wait also ends when running goes false.
                    synchronized(lock) { while (running && head == tail) lock.wait() }
                    continue
                }
                val b = bank
                if (track == null) track = openTrack()
                val t = track
                if (t == null || b == null) {
                    // No output or nothing loaded: drop the queued keys and retry shortly.
                    synchronized(lock) { tail = head }
                    SystemClock.sleep(50)
                    continue
                }
                if (!playing) {
                    t.play()
                    playStart = System.nanoTime()
                    playing = true
                }
                synchronized(lock) {
                    while (tail != head) {
                        val e = tail
                        tail = (e + 1) % RING
                        // Events whose sound is null are consumed without taking a voice, for
                        // example a release while release sounds are off.
                        val tap = (if (ringRelease[e]) b.release else b.press)[ringSlot[e]] ?: continue
                        // a free voice, or else the one furthest along
                        var v = voices.indexOfFirst { it == null }
                        if (v < 0) {
                            v = 0
                            // When all 8 voices are busy, the one with the highest position is
                            // replaced.
                            for (k in 1 until 8) if (voicePos[k] > voicePos[v]) v = k
                        }
                        rng = rng xor (rng shl 13)
                        rng = rng xor (rng ushr 17)
                        rng = rng xor (rng shl 5)
                        // The low 16 bits map to r in [-1, 1), so the step is 1 ± pitchVar. With
                        // pitch_var 20 the step runs from 0.8 to 1.2, which changes both pitch and
                        // length.
                        val r = (rng and 0xffff) / 32768.0 - 1.0
                        voices[v] = tap
                        // A negative position counts down the offset frames before playback
                        // starts. For example, offset 10 ms at 48000 Hz starts the voice at -480.
                        voicePos[v] = -b.offsetFrames.toDouble()
                        voiceStep[v] = r * b.pitchVar + 1.0
                        // measure one key at a time, and never the preview
                        if (pending < 0 && ringSlot[e] != PREVIEW) {
                            pendingEv = ringEv[e]
                            pending = written
                            tries = 0
                        }
                    }
                }
                var loud = false
                for (f in 0 until burst) {
                    var sum = 0f
                    for (v in 0 until 8) {
                        val s = voices[v] ?: continue
                        val p = voicePos[v]
                        if (p < 0.0) {
                            // still waiting out the offset
                            voicePos[v] = p + 1
                        } else {
                            val k = p.toInt()
                            // Interpolation reads s[k + 1], so the voice ends once k reaches the
                            // last index.
                            if (k >= s.size - 1) {
                                voices[v] = null
                            } else {
                                val frac = (p - k).toFloat()
                                sum += s[k] + (s[k + 1] - s[k]) * frac
                                voicePos[v] = p + voiceStep[v]
                            }
                        }
                    }
                    var out = sum * b.volume
                    // This is a hard clip at the cap. Because cap is at most 1, the conversion
                    // below stays within 16-bit range.
                    if (out > b.cap) out = b.cap else if (out < -b.cap) out = -b.cap
                    if (out != 0f) loud = true
                    buf[f] = (out * 32767f).toInt().toShort()
                }
                if (loud) idleFrames = 0 else idleFrames += burst
                // A negative return from write() is an error code, not a frame count.
                if (t.write(buf, 0, burst) < 0) {
                    // The output died: reopen it on the next pass.
                    runCatching { t.release() }
                    track = null
                    // the next track counts its frames from zero again
                    written = 0L
                    pending = -1L
                    SystemClock.sleep(100)
                    playing = false
                    continue
                }
                // `written` counts frames handed to the track. `pending` is compared against it as
                // a frame index on the track's frame position scale.
                written += burst
                if (pending >= 0) {
                    // A timestamp older than the latest play() belongs to a previous run of the
                    // track and would give a wrong latency.
                    if (t.getTimestamp(ts) && ts.nanoTime > playStart) {
                        // when the queued frame reaches the output, minus when the key was pressed
                        val ms = ((ts.nanoTime + (pending - ts.framePosition) * 1_000_000_000L / rate - pendingEv) / 1e6)
                            .toFloat()
                        // Values below zero or above one second are discarded as not being
                        // measurements of this key.
                        if (ms in 0f..1000f) {
                            lat[latCount % 64] = ms
                            latCount++
                            statsDirty = true
                        }
                        pending = -1
                    } else if (++tries > 100) {
                        pending = -1
                    }
                }
            }
        } catch (_: Throwable) {
        } finally {
            runCatching { track?.release() }
        }
    }

    private fun openTrack(): AudioTrack? = runCatching {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also {
                // build() can return a track that failed to initialize, so it is released here and
                // reported as null.
                if (it.state != AudioTrack.STATE_INITIALIZED) { it.release(); throw IllegalStateException("init") }
                // two periods of buffering
                it.setBufferSizeInFrames(burst * 2)
            }
    }.getOrNull()

}
