/*
 * Builds a launcher-style screen in code: a vertical root holding a top Bar, a RecyclerView grid
 * of app cells and a bottom Bar. The list passed to submit is filtered by the current folder and
 * search query into shown, which the Adapter reads directly. group, sel and query are state shared
 * by every input path: bar taps, the options popup, the find dialog, key events and cell clicks.
 * Each path changes that state and then refreshes through filter or move. setVisible starts a
 * ten-second loop that redraws both bars. span is recomputed from the grid width and also sets the
 * row step for keyboard navigation.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import java.util.Random

/**
 * Grid start screen.  Apps are grouped into folders by keywords in their
 * package name, and the grid is framed by two slim bars: the top one shows
 * the folder, a network indicator and "Options"; the bottom one shows the
 * battery, the clock and "Exit".
 */
class CommDesk(private val activity: Activity) {

    /**
     * Pixels per dp, used by dpToPx; at density 2.0, dpToPx(34) gives 68 px.
     */
    private val density = activity.resources.displayMetrics.density

    /**
     * The host attaches this view; being clickable, it consumes taps that land on it instead of
     * letting them fall through.
     */
    val root = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
    }

    private val top = Bar(activity, top = true)
    private val bottom = Bar(activity, top = false)
    private val grid = RecyclerView(activity)

    /**
     * all holds the full list from submit, while shown is the filtered subset on screen; sel
     * always indexes shown, never all.
     */
    private var all: List<AppInfo> = emptyList()
    private var shown: List<AppInfo> = emptyList()
    /**
     * Index into groups; selectGroup wraps it so it stays within 0..6.
     */
    private var group = 0
    private var sel = 0
    private var query = ""
    /**
     * Starts at 6, is later set to a value from 3 to 6 by the layout listener, and serves onKey as
     * the row length.
     */
    private var span = 6
    /**
     * The order here is the folder cycling order. "Menu" shows everything, "Extra" shows apps that
     * match no keyword list, and every other entry needs a key in keys or keys.getValue throws.
     */
    private val groups = listOf("Menu", "Telephone", "Messaging",
                                "Contacts", "Calendar", "Office", "Extra")

    init {
        // Gradient backdrop with a tiled film grain on top.
        root.background = LayerDrawable(arrayOf(
            GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
                0xFF6A3E9E.toInt(), 0xFF4A2478.toInt(), 0xFF2E1250.toInt())),
            grain()))
        // Keep the content below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Only the top inset is applied, and the insets are returned unconsumed.
            v.setPadding(0, s.top, 0, 0)
            insets
        }

        // --- Top bar: right part opens the options menu, left part switches folder ---
        top.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP) {
                when {
                    // Tap zones: the right 30% opens the menu, the left 40% goes to the next
                    // folder, and the middle does nothing; on a 1000 px bar, x=750 opens options
                    // and x=300 advances the folder.
                    e.x > v.width * 0.70f -> options(v)
                    e.x < v.width * 0.40f -> selectGroup(group + 1)
                    else -> Unit
                }
            }
            // Returning true from ACTION_DOWN is what makes ACTION_UP arrive here at all.
            true                            // drain the gesture
        }
        bottom.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP && e.x > v.width * 0.70f) {
                // Only the right 30%, where "Exit" is drawn, reacts: it clears the search and
                // returns to the first folder.
                home()
            }
            true
        }
        top.contentDescription = "Options"
        bottom.contentDescription = "Exit"
        // The bars and grid are added in top, grid, bottom order, which sets the vertical layout.
        val barH = dpToPx(34)
        root.addView(top, LinearLayout.LayoutParams(-1, barH))

        // --- Grid ---
        grid.layoutManager = GridLayoutManager(activity, span)
        grid.adapter = Adapter()
        // Cells never take focus, because the highlight comes from sel in the adapter and keys
        // arrive through onKey.
        grid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        grid.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6))
        grid.clipToPadding = false
        // Column count follows the width whenever it changes.
        grid.addOnLayoutChangeListener { _, l, _, r, _, oL, _, oR, _ ->
            val w = r - l
            // Recomputing only when the width changes skips height-only relayouts.
            if (w != oR - oL) {
                // At density 2 a cell is 208 px, so a width of 1080 px gives 5 columns and a width
                // of 500 px gives 2, which is raised to 3.
                span = (w / dpToPx(CELL_DP)).coerceIn(3, 6)
                // Posted so that the span change, which triggers a new layout, is applied after
                // the current layout pass instead of inside it.
                grid.post { (grid.layoutManager as GridLayoutManager).spanCount = span }
            }
        }
        // A height of 0 with weight 1 gives the grid all the space left between the two bars.
        root.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))

        // --- Bottom bar: battery, clock and an "Exit" word ---
        root.addView(bottom, LinearLayout.LayoutParams(-1, dpToPx(30)))
    }

    /** Feed the app list; the folder and query filter runs here. */
    fun submit(apps: List<AppInfo>) { all = apps; filter() }

    /**
     * Clearing query before selectGroup matters because selectGroup ends in filter, which then
     * drops the search.
     */
    fun home() { query = ""; selectGroup(0) }

    private fun selectGroup(i: Int) {
        // Adding groups.size keeps the modulo non-negative when stepping back from 0: (-1 + 7) % 7
        // = 6.
        group = (i + groups.size) % groups.size; sel = 0; filter()
    }

    // --- Grouping: package-name keywords ---

    private val keys = mapOf(
        "Telephone" to listOf("dialer", "phone", "call", "telecom"),
        "Messaging" to listOf("mms", "messag", "sms", "mail", "gm",
                              "whatsapp", "telegram", "signal"),
        "Contacts"  to listOf("contacts", "people"),
        "Calendar"  to listOf("calendar", "clock", "alarm", "deskclock"),
        "Office"    to listOf("office", "docs", "sheets", "slides", "pdf",
                              "word", "excel", "notes", "keep", "files",
                              "filemanager", "documentsui",
                              "calculator", "brain", "elvinor",
                              "terminal", "settings"))

    // Matches package segments after the first one: equal to a keyword, or
    // containing it when the keyword is longer than three characters.
    private fun matches(app: AppInfo, rs: List<String>): Boolean {
        // The first segment is dropped, so "com.android.dialer" yields ["android", "dialer"].
        val segs = app.packageName.lowercase().split('.').drop(1)
        // Keywords of three characters or fewer must equal a whole segment, so "gm" matches a "gm"
        // segment but not "program"; longer keywords match inside segments, as "messag" does in
        // "messaging". An app that matches several lists appears in each of those folders.
        return rs.any { r -> segs.any { it == r || (r.length > 3 && r in it) } }
    }

    private fun filter() {
        // An app is kept only if it passes the folder test and, when a query is set, its label
        // contains the query ignoring case.
        val g = groups[group]
        shown = all.filter { app ->
            (g == "Menu" || when (g) {
                "Extra" -> keys.values.none { matches(app, it) }
                else -> matches(app, keys.getValue(g))
            }) && (query.isEmpty() || app.label.contains(query, ignoreCase = true))
        }
        // The clamp keeps sel valid after the list shrinks; on an empty list it becomes 0, and
        // open and appOptions then find nothing through getOrNull.
        sel = sel.coerceIn(0, (shown.size - 1).coerceAtLeast(0))
        // With a search active the bar reads like Office: "calc" instead of just the folder name.
        top.text = if (query.isNotEmpty()) """$g: "$query"""" else g
        top.invalidate()
        // A full refresh is needed because both the items and the highlighted cell may have
        // changed.
        grid.adapter?.notifyDataSetChanged()
    }

    private fun move(to: Int) {
        // Without this guard, coerceIn(0, -1) would throw on an empty list.
        if (shown.isEmpty()) return
        val old = sel
        sel = to.coerceIn(0, shown.size - 1)
        // Rebinding both the old and the new position moves the highlight without refiltering.
        grid.adapter?.notifyItemChanged(old)
        grid.adapter?.notifyItemChanged(sel)
        grid.scrollToPosition(sel)
    }

    /**
     * Does nothing when nothing is shown.
     */
    private fun open() { shown.getOrNull(sel)?.let { Taskbar.open(activity, it) } }

    private fun appOptions(anchor: View) {
        val app = shown.getOrNull(sel) ?: return
        // The menu is anchored to the selected cell when it is laid out.
        StartMenu.appMenu(activity, app,
            grid.layoutManager?.findViewByPosition(sel) ?: anchor) {
            // reload the whole list after a change
            Thread {
                // The list is rebuilt on a background thread, and submit runs on the UI thread
                // because it updates views and the adapter.
                val fresh = StartMenu.apps(activity)
                activity.runOnUiThread { submit(fresh) }
            }.start()
        }
    }

    private fun options(anchor: View) {
        // Gravity.END aligns the popup with the anchor's end edge.
        val menu = PopupMenu(activity, anchor, Gravity.END)
        menu.menu.add("Open"); menu.menu.add("App options"); menu.menu.add("Find")
        menu.menu.add("Next folder"); menu.menu.add("Settings")
        menu.setOnMenuItemClickListener {
            // Items are matched by title, so the strings added above and these cases must stay
            // identical.
            when (it.title) {
                "Open" -> open()
                "App options" -> appOptions(anchor)
                "Find" -> find()
                "Next folder" -> selectGroup(group + 1)
                "Settings" -> Taskbar.openSettings(activity)
                else -> Unit
            }
            true
        }
        menu.show()
    }

    private fun find() {
        val input = EditText(activity).apply {
            setText(query); setSingleLine(); selectAll()
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_FULLSCREEN
        }
        // The query changes only on "Find", trimmed, and an empty entry clears the search;
        // "Cancel" leaves it as it was.
        AlertDialog.Builder(activity).setTitle("Find").setView(input)
            .setPositiveButton("Find") { _, _ ->
                query = input.text.toString().trim(); sel = 0; filter()
            }.setNegativeButton("Cancel", null).show()
        // Focus is requested after show so the field is ready for typing at once.
        input.requestFocus()
    }

    /**
     * Returns true when the event is consumed here. Each handled press records its key code in
     * lastKey, so that its release is swallowed too.
     */
    fun onKey(e: KeyEvent): Boolean {
        // Swallow the release of a key whose press was handled here.
        if (e.action == KeyEvent.ACTION_UP) {
            // Only the release matching the last handled press is consumed; lastKey is then reset
            // so that later releases pass through.
            return (e.keyCode == lastKey).also { if (it) lastKey = -1 }
        }
        // Actions other than down and up are left to the caller.
        if (e.action != KeyEvent.ACTION_DOWN) return false
        when (e.keyCode) {
            KeyEvent.KEYCODE_TAB -> selectGroup(
                if (e.isShiftPressed) group - 1 else group + 1)
            KeyEvent.KEYCODE_MENU -> options(top)
            KeyEvent.KEYCODE_ESCAPE -> home()
            // Paging moves three rows at a time: with span 6, from 20 to 2 or 38, and move clamps
            // the result.
            KeyEvent.KEYCODE_PAGE_UP -> move(sel - span * 3)
            KeyEvent.KEYCODE_PAGE_DOWN -> move(sel + span * 3)
            KeyEvent.KEYCODE_DPAD_LEFT -> move(sel - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> move(sel + 1)
            // Cells fill rows of span items, so one row up or down is a step of span.
            KeyEvent.KEYCODE_DPAD_UP -> move(sel - span)
            KeyEvent.KEYCODE_DPAD_DOWN -> move(sel + span)
            KeyEvent.KEYCODE_MOVE_HOME -> move(0)
            KeyEvent.KEYCODE_MOVE_END -> move(shown.size - 1)
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> open()
            else -> {
                // A letter or digit jumps to the next label starting with it, wrapping.
                val ch = e.unicodeChar.toChar()
                if (!e.isCtrlPressed && !e.isAltPressed && !e.isMetaPressed && ch.isLetterOrDigit()) {
                    // The search starts after sel and wraps back to sel itself: with n=5 and sel=3
                    // it checks 4, 0, 1, 2, 3. On an empty list the range 1..0 is empty and
                    // nothing moves, though the key is still consumed.
                    val n = shown.size
                    (1..n).map { (sel + it) % n }
                        .firstOrNull { shown[it].label.startsWith(ch, true) }
                        ?.let { move(it) }
                } else {
                    return false
                }
            }
        }
        // Reached for every handled key, including a letter that found no match.
        lastKey = e.keyCode
        return true
    }

    /**
     * -1 means no release is waiting to be swallowed.
     */
    private var lastKey = -1

    // --- Views ---

    /** Slim header/footer: folder name, network and options on top;
     *  battery, clock and Exit on the bottom; thin separator line. */
    private class Bar(c: Context, private val top: Boolean) : View(c) {
        private val density = c.resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        var text = ""
        private val bg = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            if (top) intArrayOf(0xFF3A1C63.toInt(), 0xFF24103F.toInt())
            else intArrayOf(0xFF24103F.toInt(), 0xFF3A1C63.toInt()))
        private val bold = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        /**
         * One Paint is reused, so each draw sets color, alpha, alignment and style before using
         * them instead of relying on earlier state.
         */
        override fun onDraw(cv: Canvas) {
            val x = width.toFloat(); val y = height.toFloat()
            bg.setBounds(0, 0, width, height); bg.draw(cv)
            paint.color = 0x55FFFFFF
            paint.strokeWidth = density
            // The separator sits on the inner edge of each bar, offset by half a stroke so the
            // whole line stays inside the view.
            if (top) cv.drawLine(0f, y - density / 2, x, y - density / 2, paint)
            else cv.drawLine(0f, density / 2, x, density / 2, paint)

            val pad = 10 * density
            // A baseline 5 dp below the centre roughly centres 15 dp text vertically.
            val mid = y / 2 + 5 * density       // text baseline
            paint.color = 0xFFFFFFFF.toInt()
            paint.textSize = 15 * density
            paint.typeface = bold
            paint.style = Paint.Style.FILL

            if (top) {
                // network indicator: 4 bars, full when a network is active
                val up = (context.getSystemService(ConnectivityManager::class.java)
                    ?.activeNetwork != null)
                val baseY = y / 2 + 6 * density
                for (i in 0..3) {
                    // Only the presence of an active network is known, not signal strength, so all
                    // four bars switch together between full and faint.
                    paint.alpha = if (up) 255 else 80
                    // Bar i starts 5i dp from the padding, is 3.5 dp wide and 4+3i dp tall (4, 7,
                    // 10 and 13 dp), all standing on baseY.
                    rect.set(pad + i * 5 * density,
                             baseY - (4 + i * 3) * density,
                             pad + i * 5 * density + 3.5f * density, baseY)
                    cv.drawRect(rect, paint)
                }
                paint.alpha = 255
                paint.textAlign = Paint.Align.LEFT
                // The folder text starts 28 dp past the padding, clear of the bars, which end at
                // 18.5 dp.
                cv.drawText(text, pad + 28 * density, mid, paint)
                paint.textAlign = Paint.Align.RIGHT
                cv.drawText("Options", width - pad, mid, paint)
                // 3x3 square mark left of "Options"
                val dx = width - pad - paint.measureText("Options") - 28 * density
                val dy = y / 2 - 7 * density
                for (cx in 0..2) for (cy in 0..2) {
                    rect.set(dx + cx * 5 * density, dy + cy * 5 * density,
                             dx + cx * 5 * density + 3.5f * density,
                             dy + cy * 5 * density + 3.5f * density)
                    cv.drawRect(rect, paint)
                }
            } else {
                // A null receiver returns the last sticky battery intent. The percentage is
                // level*100/scale, so 45 of 50 gives 90; scale is at least 1, and a missing intent
                // gives 0.
                val level = (context.registerReceiver(null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { st ->
                    st.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
                        st.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
                } ?: 0)
                // battery icon: outline + fill
                val bx = pad; val bw = 21 * density; val bh = 12 * density
                // The battery body is 21 x 12 dp, centred vertically, with a 2.5 dp nub on its
                // right side.
                val by = y / 2 - bh / 2
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f * density
                rect.set(bx, by, bx + bw, by + bh); cv.drawRect(rect, paint)
                paint.style = Paint.Style.FILL
                rect.set(bx + bw, by + 3.5f * density, bx + bw + 2.5f * density,
                         by + 8.5f * density); cv.drawRect(rect, paint)
                // inner fill tracks the actual percentage.
                rect.set(bx + 2.5f * density, by + 2.5f * density,
                    bx + 2.5f * density + 16 * density * level / 100, by + 9.5f * density)
                // The fill spans up to 16 dp, so at 50% it is 8 dp wide.
                cv.drawRect(rect, paint)
                paint.textAlign = Paint.Align.CENTER
                // The time follows the user's 12/24-hour setting and is read on every draw, so
                // each tick redraw updates it.
                cv.drawText(DateFormat.getTimeFormat(context).format(Date()), x / 2, mid, paint)
                paint.textAlign = Paint.Align.RIGHT
                cv.drawText("Exit", x - pad, mid, paint)
            }
        }
    }

    /** Periodic bar redraw: keeps the clock and battery icon current. */
    private val tick = object : Runnable {
        override fun run() {
            top.invalidate(); bottom.invalidate()
            // Re-posts itself on root, so the loop runs until removeCallbacks stops it.
            root.postDelayed(this, 10000)
        }
    }

    fun setVisible(v: Boolean) {
        root.visibility = if (v) View.VISIBLE else View.GONE
        // Removing first keeps repeated setVisible(true) calls from stacking loops, and hiding
        // stops the loop.
        root.removeCallbacks(tick)
        // Runs one redraw at once, which also schedules the next.
        if (v) tick.run()
    }

    /**
     * Truncates toward zero, so 3 dp at density 1.5 gives 4 px.
     */
    private fun dpToPx(v: Int) = (v * density).toInt()

    /** Deterministic film grain tile. */
    private fun grain(): BitmapDrawable {
        // The fixed seed gives the same 96x96 tile of faint white pixels, alpha 0 to 17, every
        // time; the tile then repeats.
        val r = Random(7)
        val px = IntArray(96 * 96) {
            Color.argb((r.nextInt(18)), 255, 255, 255)
        }
        return BitmapDrawable(activity.resources,
            Bitmap.createBitmap(px, 96, 96, Bitmap.Config.ARGB_8888)).apply {
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    // --- Grid cell binding ---

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        /**
         * The adapter reads the outer shown directly, so every change to shown must be followed by
         * a notify call, as filter and move do.
         */
        override fun getItemCount() = shown.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val cell = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(6))
                // Cells are 108 dp tall and fill their column's width minus 3 dp margins.
                layoutParams = RecyclerView.LayoutParams(-1, dpToPx(108)).apply {
                    setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3))
                }
            }
            // The icon is child 0 and the label is child 1; onBindViewHolder relies on this order.
            cell.addView(ImageView(activity), LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)))
            cell.addView(TextView(activity).apply {
                textSize = 13f; typeface = condensed; gravity = Gravity.CENTER
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setTextColor(0xFFF3ECFA.toInt())
                setShadowLayer(2 * density, 0f, density, 0x99000000.toInt())
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dpToPx(4) })
            return object : RecyclerView.ViewHolder(cell) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val app = shown[pos]
            val cell = h.itemView as LinearLayout
            // Only the selected cell gets a background, and null clears the highlight from a
            // recycled cell.
            cell.background = if (pos == sel) GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x66C9A8F0, 0x339C6FD6)).apply {
                    cornerRadius = dpToPx(8).toFloat()
                    setStroke(dpToPx(2), 0xE6F1E6FF.toInt())
                } else null
            (cell.getChildAt(0) as ImageView).setImageDrawable(app.icon)
            (cell.getChildAt(1) as TextView).text = app.label
            cell.setOnClickListener {
                // The position is read at click time instead of capturing pos, because positions
                // can shift after binding; a negative value (no position) is ignored.
                h.bindingAdapterPosition.takeIf { it >= 0 }?.let { p -> move(p); open() }
            }
            cell.setOnLongClickListener {
                h.bindingAdapterPosition.takeIf { it >= 0 }?.let { p ->
                    move(p); appOptions(cell) }
                // Returning true keeps the long press from also firing the click.
                true
            }
        }
    }

    private companion object {
        /** Target grid-cell width in dp; the span count is derived from it. */
        const val CELL_DP = 104
    }
}
