/*
 * Turns app icons into one 192-pixel look chosen by Prefs.desktopStyle. apply is the entry point:
 * a CustomIcon for the package wins, then hardware bitmaps are copied to software, then the style
 * decides. "communicator" uses a bespoke drawable from commIcon or a card drawn by commObject;
 * "mac" and "ubuntu" clip the icon into a rounded square; any other style returns the icon
 * unchanged. scaleShader squashes commObject's radial shadow into an oval.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

object IconShape {
    /**
     * Edge length in pixels of every bitmap built here; all geometry below is a fraction of it.
     */
    private const val SIZE = 192

    // Per-app icons for the "communicator" style, matched against package name segments.
    // Ordered: the first matching entry wins.
    private val COMM = listOf(
        "dialer"     to R.drawable.ic_comm_phone,
        "phone"      to R.drawable.ic_comm_phone,
        "contacts"   to R.drawable.ic_comm_contacts,
        "mms"        to R.drawable.ic_comm_message,
        "messag"     to R.drawable.ic_comm_message,
        "sms"        to R.drawable.ic_comm_message,
        "calendar"   to R.drawable.ic_comm_calendar,
        "chrome"     to R.drawable.ic_comm_browser,
        "browser"    to R.drawable.ic_comm_browser,
        "firefox"    to R.drawable.ic_comm_browser,
        "gallery"    to R.drawable.ic_comm_gallery,
        "photos"     to R.drawable.ic_comm_gallery,
        "music"      to R.drawable.ic_comm_music,
        "spotify"    to R.drawable.ic_comm_music,
        "camera"     to R.drawable.ic_comm_camera,
        "clock"      to R.drawable.ic_comm_clock,
        "alarm"      to R.drawable.ic_comm_clock,
        "calculator" to R.drawable.ic_comm_calculator,
        "gm"         to R.drawable.ic_comm_email, // com.google.android.gm
        "email"      to R.drawable.ic_comm_email,
        "mail"       to R.drawable.ic_comm_email,
        "maps"       to R.drawable.ic_comm_maps,
        "youtube"    to R.drawable.ic_comm_video,
        "video"      to R.drawable.ic_comm_video,
        "vending"    to R.drawable.ic_comm_store, // com.android.vending (Play Store)
        "store"      to R.drawable.ic_comm_store,
        "filemanager"  to R.drawable.ic_files_comm,
        "documentsui"  to R.drawable.ic_files_comm,
        "settings"     to R.drawable.ic_settings_comm,
    )

    /** Bespoke icon for a package under the "communicator" style, or null when none exists. */
    fun commIcon(c: Context, pkg: String): Drawable? {
        val p = pkg.lowercase()
        // Dropping the first segment means "com.google.android.gm" is checked as [google, android,
        // gm].
        val seg = p.split('.').drop(1) // package segments, skipping the first one
        // Keys match a segment exactly, and keys over three characters also match as substrings.
        // So "gm" and "sms" need an exact segment, while "mymessages" contains "messag". COMM
        // order decides ties: a segment "phonecalendar" gets the phone icon.
        val spec = COMM.firstOrNull { (k, _) -> seg.any { it == k || (k.length > 3 && it.contains(k)) } }
        // With no matching key this returns null; otherwise the resource is resolved for this
        // context.
        return spec?.second?.let { ContextCompat.getDrawable(c, it) }
    }

    /**
     * Repackages any icon (full-bleed AdaptiveIconDrawable or legacy BitmapDrawable) into a
     * uniform 192x192 rounded-square glyph for the chosen style. Corners (incl. adaptive-icon
     * background layers / legacy square icons) are clipped away.
     */
    fun apply(c: Context, raw: Drawable, pkg: String? = null): Drawable {
        // Per-app custom icon wins over everything.
        if (pkg != null) CustomIcon.load(c, pkg)?.let { return it }
        // From here icon may be replaced by a software copy, and that copy is also what unknown
        // styles return.
        var icon = raw
        // Hardware bitmaps can't be drawn into our software Canvas; copy them to software first.
        softwareSafe(c, icon)?.let { icon = it }
        val style = Prefs.desktopStyle(c)
        if (style == "communicator") {
            // A bespoke communicator drawable is returned as-is, without resizing to SIZE;
            // commObject runs only when no key matches.
            pkg?.let { commIcon(c, it)?.let { custom -> return custom } }
            return commObject(c, icon)
        }
        // Corner radius as a fraction of the tile width; mac corners are rounder.
        val radiusRatio = when (style) {
            "mac" -> 0.225f
            "ubuntu" -> 0.18f
            else -> return icon
        }
        // With mac, pad is 11.52, the tile spans 11.52 to 180.48 (width 168.96) and the radius is
        // about 38.0. With ubuntu the tile fills all 192 pixels and the radius is 34.56.
        val pad = if (style == "mac") SIZE * 0.06f else 0f
        val bounds = RectF(pad, pad, SIZE - pad, SIZE - pad)
        val radius = bounds.width() * radiusRatio

        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // The save here is undone by the restore after drawing, so the clip lasts only while the
        // icon is drawn.
        canvas.save()
        // Clip to the squircle/rounded-square so every icon shares one shape.
        val clip = Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) }
        canvas.clipPath(clip)

        if (icon is AdaptiveIconDrawable) {
            // Full-bleed: draw background + foreground layers scaled to fill the tile.
            val ov = bounds.width() / 4
            val l = (bounds.left - ov).toInt()
            val t = (bounds.top - ov).toInt()
            val r = (bounds.right + ov).toInt()
            val b = (bounds.bottom + ov).toInt()
            // The background is drawn before the foreground so the foreground sits on top; either
            // layer may be null.
            icon.background?.apply { setBounds(l, t, r, b); draw(canvas) }
            icon.foreground?.apply { setBounds(l, t, r, b); draw(canvas) }
        } else {
            // Legacy icon: inset it on a solid themed tile.
            canvas.drawColor(if (style == "mac") Color.WHITE else 0xFFF7F6F5.toInt())
            // The 14% inset keeps square legacy art clear of the corners. On mac it is 23 pixels,
            // so the icon spans 34 to 157.
            val inset = (bounds.width() * 0.14f).toInt()
            icon.setBounds(bounds.left.toInt() + inset, bounds.top.toInt() + inset,
                bounds.right.toInt() - inset, bounds.bottom.toInt() - inset)
            icon.draw(canvas)
        }
        canvas.restore()
        // The resulting bitmap always has the full SIZE, transparent outside the clip.
        return BitmapDrawable(c.resources, out)
    }

    /** Copies hardware-backed bitmap icons into software so canvas drawing works. */
    private fun softwareSafe(c: Context, icon: Drawable?): Drawable? = when {
        // Bitmaps in HARDWARE config cannot be drawn into a software Canvas. They are copied to an
        // immutable ARGB_8888 bitmap.
        icon is BitmapDrawable && icon.bitmap?.config == Bitmap.Config.HARDWARE ->
            BitmapDrawable(c.resources, icon.bitmap.copy(Bitmap.Config.ARGB_8888, false))
        icon is AdaptiveIconDrawable -> {
            // Each layer is checked recursively. A new AdaptiveIconDrawable is built only when a
            // layer was replaced, so unchanged icons keep their instance.
            val bg = softwareSafe(c, icon.background); val fg = softwareSafe(c, icon.foreground)
            if (bg != icon.background || fg != icon.foreground) AdaptiveIconDrawable(bg, fg) else icon
        }
        else -> icon
    }

    // --- "communicator" icon ------------------------------------------------------------------
    // The icon on a rounded-square card over a soft ground shadow, on a transparent bitmap.
    private fun commObject(c: Context, icon: Drawable): Drawable {
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // 1) soft contact shadow under the object
        val shadow = RectF(SIZE * 0.12f, SIZE * 0.86f, SIZE * 0.88f, SIZE * 0.97f)
        // The shadow oval spans x 23.04 to 168.96 and y 165.12 to 186.24, under the card.
        val sp = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient fades from partly transparent black at the centre to clear at a radius of
        // 72.96.
        sp.shader = RadialGradient(SIZE / 2f, shadow.centerY(), SIZE * 0.38f,
            0x70000000, 0x00000000, Shader.TileMode.CLAMP)
        // Without this the circular falloff would barely change across the thin oval. Scaling y by
        // about 0.145 makes it an ellipse that fits the oval.
        scaleShader(sp, shadow)
        canvas.drawOval(shadow, sp)

        // 2) the glyph: icon in a rounded-square "card", lifted above the shadow
        val card = RectF(SIZE * 0.10f, SIZE * 0.04f, SIZE * 0.90f, SIZE * 0.84f)
        // The card spans 19.2 to 172.8 across and 7.68 to 161.28 down; its corner radius is about
        // 43.0.
        val radius = card.width() * 0.28f
        val clip = Path().apply { addRoundRect(card, radius, radius, Path.Direction.CW) }
        canvas.save()
        val isAdaptive = icon is AdaptiveIconDrawable
        // Only adaptive icons are clipped and overscanned like in apply; other icons fill the card
        // bounds unclipped.
        if (isAdaptive) {
            canvas.clipPath(clip)
            val ov = card.width() / 4
            val l = (card.left - ov).toInt(); val t = (card.top - ov).toInt()
            val r = (card.right + ov).toInt(); val b = (card.bottom + ov).toInt()
            icon.let { ai ->
                ai.background?.apply { setBounds(l, t, r, b); draw(canvas) }
                ai.foreground?.apply { setBounds(l, t, r, b); draw(canvas) }
            }
        } else {
            icon.setBounds(card.left.toInt(), card.top.toInt(), card.right.toInt(), card.bottom.toInt())
            icon.draw(canvas)
        }
        canvas.restore()

        // Light gloss on the top half and shade on the bottom half of adaptive cards.
        if (isAdaptive) {
            val tone = Paint(Paint.ANTI_ALIAS_FLAG)
            // Above the card centre (y 84.48), a white highlight fades to clear. Below it, a dark
            // shade grows toward the bottom edge.
            tone.shader = LinearGradient(0f, card.top, 0f, card.centerY(),
                0x99FFFFFF.toInt(), 0x00FFFFFF, Shader.TileMode.CLAMP)
            // The clip is set again because the earlier restore removed it; this keeps the tones
            // inside the rounded corners.
            canvas.save(); canvas.clipPath(clip)
            canvas.drawRect(card.left, card.top, card.right, card.centerY(), tone)
            tone.shader = LinearGradient(0f, card.centerY(), 0f, card.bottom,
                0x00000000, 0x55000000, Shader.TileMode.CLAMP)
            canvas.drawRect(card.left, card.centerY(), card.right, card.bottom, tone)
            canvas.restore()
        }

        return BitmapDrawable(c.resources, out)
    }

    private fun scaleShader(paint: Paint, rect: RectF) {
        // If the paint has no shader, nothing happens.
        val shader = paint.shader ?: return
        val m = Matrix().apply {
            // The scale touches only the y axis and pivots on the rectangle centre, so the
            // gradient's centre stays in place.
            setScale(1f, rect.height() / rect.width(), rect.centerX(), rect.centerY())
        }
        shader.setLocalMatrix(m)
    }
}
