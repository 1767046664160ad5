/*
 * Turns a wallpaper string into a Bitmap for the requested size. decode is the entry point: it
 * matches exact token strings to a bundled drawable, the centred logo, or a backdrop painted by
 * blooms or comm, and passes every other string to decodePath as a content URI. Resource and URI
 * images are decoded in two passes: first only the bounds are read, so that sample can pick a
 * subsample factor before any pixels load. setFor and forStyle map a skin style to its token list
 * and its default, and both fall back to the same set for an unknown style.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.net.Uri

import androidx.core.content.ContextCompat

/**
 * Wallpaper decoder. A wallpaper URI can be:
 *  • a builtin:* token → a bundled image from res/drawable or a backdrop
 *    painted procedurally here
 *  • any other URI → an image read through the content resolver
 * Image decoding subsamples for memory.
 */
object Wallpaper {

    /**
     * Tokens are matched against the whole string in decode, so a string that starts with the same
     * prefix but matches none of these constants is treated as a content URI.
     */
    const val OCEAN = "builtin:ocean"
    const val STATUE = "builtin:statue"
    const val LOGO = "builtin:logo"
    const val WIN_BLOOM = "builtin:win_bloom"
    const val WIN_NIGHT = "builtin:win_night"
    const val MAC = "builtin:mac"
    const val MAC_DUSK = "builtin:mac_dusk"
    const val MAC_DAY = "builtin:mac_day"
    const val UBUNTU = "builtin:ubuntu"
    const val UBUNTU_DARK = "builtin:ubuntu_dark"
    const val UBUNTU_WARM = "builtin:ubuntu_warm"
    const val COMM = "builtin:comm"
    const val COMM_SILVER = "builtin:comm_silver"
    const val COMM_GRID = "builtin:comm_grid"

    /** Every built-in wallpaper token. */
    val BUILT_IN = listOf(
        OCEAN, STATUE, LOGO, WIN_BLOOM, WIN_NIGHT,
        MAC, MAC_DUSK, MAC_DAY, UBUNTU, UBUNTU_DARK, UBUNTU_WARM,
        COMM, COMM_SILVER, COMM_GRID,
    )

    /** The built-in set shown while a desktop skin is active. */
    fun setFor(style: String): List<Pair<String, String>> = when (style) {
        "mac" -> listOf(MAC to "Sunrise", MAC_DUSK to "Dusk", MAC_DAY to "Daylight")
        "ubuntu" -> listOf(UBUNTU to "Aubergine", UBUNTU_DARK to "Midnight",
            UBUNTU_WARM to "Ember")
        "communicator" -> listOf(COMM to "Navy", COMM_SILVER to "Silver",
            COMM_GRID to "Grid")
        else -> listOf(OCEAN to "Ocean", STATUE to "Statue", LOGO to "Brain",
            WIN_BLOOM to "Bloom", WIN_NIGHT to "Night")
    }

    /** Default wallpaper for a desktop skin. */
    fun forStyle(style: String): String = when (style) {
        "mac" -> MAC
        "ubuntu" -> UBUNTU
        "communicator" -> COMM
        else -> OCEAN
    }

    /**
     * For painted backdrops reqW and reqH are the exact bitmap size. For decoded images they are
     * only a lower bound, and the result may be larger. An empty string returns null before any
     * lookup.
     */
    fun decode(context: Context, uriString: String, reqW: Int, reqH: Int): Bitmap? {
        if (uriString.isEmpty()) return null
        return try {
            when (uriString) {
                OCEAN -> decodeRes(context, R.drawable.wp_ocean, reqW, reqH)
                STATUE -> decodeRes(context, R.drawable.wp_statue, reqW, reqH)
                LOGO -> logo(context, reqW, reqH)
                WIN_BLOOM -> blooms(reqW, reqH, 0xFF0B2A6B.toInt(),
                    0xFF2F8CFF.toInt() to 0.50f, 0xFF7FC8FF.toInt() to 0.45f)
                WIN_NIGHT -> blooms(reqW, reqH, 0xFF05070F.toInt(),
                    0xFF1F4FBF.toInt() to 0.55f, 0xFF4B2C8F.toInt() to 0.30f)
                MAC -> blooms(reqW, reqH, 0xFF2A1B4D.toInt(),
                    0xFFF29A5B.toInt() to 0.25f, 0xFFB04FC9.toInt() to 0.70f,
                    0xFF3F6FE0.toInt() to 0.95f)
                MAC_DUSK -> blooms(reqW, reqH, 0xFF120C2E.toInt(),
                    0xFF5B3FD6.toInt() to 0.20f, 0xFFE0477A.toInt() to 0.80f)
                MAC_DAY -> blooms(reqW, reqH, 0xFF8EC9F2.toInt(),
                    0xFFFFE1A8.toInt() to 0.30f, 0xFFB8E3C9.toInt() to 0.75f)
                UBUNTU -> blooms(reqW, reqH, 0xFF2C001E.toInt(),
                    0xFFE95420.toInt() to 0.30f, 0xFF77216F.toInt() to 0.80f)
                UBUNTU_DARK -> blooms(reqW, reqH, 0xFF111111.toInt(),
                    0xFF5E2750.toInt() to 0.40f, 0xFFE95420.toInt() to 0.90f)
                UBUNTU_WARM -> blooms(reqW, reqH, 0xFF77216F.toInt(),
                    0xFFF7A14A.toInt() to 0.60f, 0xFFE95420.toInt() to 0.20f)
                COMM -> comm(reqW, reqH, 0xFF1E3F7A.toInt(), 0xFF5A86C2.toInt(), 0)
                COMM_SILVER -> comm(reqW, reqH, 0xFFE4E7EC.toInt(), 0xFF9AA3B0.toInt(), 0)
                COMM_GRID -> comm(reqW, reqH, 0xFF16305E.toInt(), 0xFF2C5C99.toInt(),
                    0x22FFFFFF)
                else -> decodePath(context, uriString, reqW, reqH)
            }
        } catch (e: Exception) {
            // Any exception, including Bitmap.createBitmap rejecting a zero or negative size,
            // becomes a null result instead of propagating to the caller.
            null
        }
    }

    private fun decodeRes(c: Context, res: Int, reqW: Int, reqH: Int): Bitmap? {
        // With inJustDecodeBounds set, no bitmap is returned. The call only fills outWidth and
        // outHeight for sample to read.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(c.resources, res, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample(bounds, reqW, reqH)
        }
        return BitmapFactory.decodeResource(c.resources, res, opts)
    }

    private fun decodePath(context: Context, uriString: String, reqW: Int, reqH: Int): Bitmap? {
        val uri = Uri.parse(uriString)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            // The bounds pass consumes this stream, so a second stream is opened for the real
            // decode. If the resolver gives no stream, the safe call skips the decode.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            return null
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample(bounds, reqW, reqH) }
        return try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            null
        }
    }

    /** Largest power-of-two subsample that keeps both edges at least the requested size. */
    internal fun sample(b: BitmapFactory.Options, reqW: Int, reqH: Int): Int {
        var s = 1
        val w = b.outWidth
        val h = b.outHeight
        // Doubling stops once a further halving would drop either edge below the request. For
        // example, with 4000x3000 and a request of 1000x700, s goes 1 to 2 to 4, because
        // 4000/4=1000 and 3000/4=750, and it stops there because 4000/8=500 is below 1000.
        while (w / (s * 2) >= reqW && h / (s * 2) >= reqH) s *= 2
        return s
    }

    /** The brain logo centred on black. */
    private fun logo(c: Context, w: Int, h: Int): Bitmap {
        val d = ContextCompat.getDrawable(c, R.drawable.wp_logo)!!
        // The logo width is 60% of the shorter screen edge. For example, on 1080x1920 that gives
        // 648.
        val size = (minOf(w, h) * 0.6f).toInt()
        val dw = size
        // The height is scaled by the drawable's own aspect ratio, so a drawable twice as wide as
        // it is tall gets dh=324 when size=648.
        val dh = d.intrinsicHeight * size / d.intrinsicWidth
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        // The bounds are centred by offsetting half the spare width and height on each side.
        d.setBounds((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2)
        d.draw(canvas)
        return bmp
    }

    /** Flat vertical gradient canvas.
     *  [grid] draws lines on every 40th of the long edge when non-zero. */
    private fun comm(w: Int, h: Int, top: Int, bottom: Int, grid: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint()
        p.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(), top, bottom, Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        if (grid != 0) {
            p.shader = null
            p.color = grid
            // Cells are square and sized from the longer edge. For example, on 1080x1920 cell=48,
            // which draws vertical lines at x=0..1056 (23 lines) and horizontal lines at y=0..1872
            // (40 lines).
            val cell = maxOf(w, h) / 40f
            var x = 0f
            while (x < w) { canvas.drawLine(x, 0f, x, h.toFloat(), p); x += cell }
            var y = 0f
            while (y < h) { canvas.drawLine(0f, y, w.toFloat(), y, p); y += cell }
        }
        return bmp
    }

    /** A base colour field with colour blooms, one per (colour, x-fraction). */
    private fun blooms(
        w: Int,
        h: Int,
        base: Int,
        vararg glows: Pair<Int, Float>,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(base)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Every glow has the same radius, 70% of the longer edge, so it always reaches well past
        // the nearer screen edges. For example, on 1080x1920 r=1344.
        val r = maxOf(w, h) * 0.7f
        glows.forEachIndexed { i, (color, fx) ->
            val cx = w * fx
            // Glows alternate vertically, with even indices centred low at 75% of the height and
            // odd indices high at 30%. The x position comes from the pair's fraction of the width.
            val cy = h * if (i % 2 == 0) 0.75f else 0.30f
            // The outer colour is the same colour with its alpha cleared, so each glow fades to
            // transparent at r and blends into the base. Later glows are painted over earlier
            // ones.
            p.shader = RadialGradient(
                cx, cy, r, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, r, p)
        }
        return bmp
    }
}
