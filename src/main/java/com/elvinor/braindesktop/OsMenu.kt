/*
 * The desktop's own popup menus: a rounded card of rows opened at the pointer (show) or beside a
 * view (showList), with check marks, separators and submenus that open next to their row. The
 * cards are popup windows that never take focus, so the activity keeps its keys and closes them
 * itself: closeOnPress on a press outside, dismissAll on Back. look gives the card's palette for
 * the desktop style; Panel draws its dialogs with it too.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

object OsMenu {
    sealed class Entry
    class Item(val label: String, val checked: Boolean = false, val action: () -> Unit) : Entry()
    object Sep : Entry()
    class Sub(val label: String, val items: List<Entry>) : Entry()

    /** Colours, and corner radii in dp, of menus and panels. */
    class Look(val fg: Int, val bg: Int, val border: Int, val hi: Int, val radius: Float, val itemRadius: Float)

    fun look(c: Context): Look = when (Prefs.desktopStyle(c)) {
        "mac" -> Look(0xFF1D1D1F.toInt(), 0xF7ECECEC.toInt(), 0x33000000, 0x33007AFF, 10f, 5f)
        "ubuntu" -> Look(0xFFFFFFFF.toInt(), 0xFF2C2C2C.toInt(), 0xFF4A4A4A.toInt(), 0xFF454545.toInt(), 12f, 6f)
        "communicator" -> Look(0xFFFFFFFF.toInt(), 0xF0141C26.toInt(), 0xFF3A4A5C.toInt(), 0xFF2E4660.toInt(), 4f, 2f)
        else -> Look(0xFF1B1B1B.toInt(), 0xFFF9F9F9.toInt(), 0x22000000, 0xFFE8E8E8.toInt(), 8f, 4f)
    }

    /**
     * The highlight of a menu row or a Panel button in [look], for a screen of [density].
     * There is no default state, so the background is empty unless the view is pressed or hovered.
     */
    fun hover(look: Look, density: Float) = StateListDrawable().apply {
        val drawable = GradientDrawable().apply {
            cornerRadius = look.itemRadius * density
            setColor(look.hi)
        }
        addState(intArrayOf(android.R.attr.state_pressed), drawable)
        addState(intArrayOf(android.R.attr.state_hovered), drawable)
    }

    /** Open cards, the main menu first and its open submenus after it. */
    private val open = mutableListOf<PopupWindow>()

    /** Opens [entries] with the card's corner at (x, y) of [anchor]'s window. */
    fun show(anchor: View, x: Int, y: Int, entries: List<Entry>) {
        dismissAll()
        place(anchor, card(anchor, entries, 0), x, y)
    }

    /** A plain list beside [anchor]: below it in the upper half of its window, else above it. */
    fun showList(anchor: View, items: List<String>, pick: (Int) -> Unit) {
        dismissAll()
        val entries = items.mapIndexed { i, s -> Item(s) { pick(i) } }
        val at = IntArray(2).also { anchor.getLocationInWindow(it) }
        place(anchor, card(anchor, entries, 0), at[0], at[1], anchor.height)
    }

    /** Closes the open menus when a press lands outside them; true when the press closed one. */
    fun closeOnPress(ev: MotionEvent): Boolean {
        if (open.isEmpty()) return false
        val inside = open.any { p ->
            val v = p.contentView
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            ev.rawX >= at[0] && ev.rawX < at[0] + v.width && ev.rawY >= at[1] && ev.rawY < at[1] + v.height
        }
        return !inside && dismissAll()
    }

    /** Closes every open menu; true when one was open. */
    fun dismissAll(): Boolean {
        if (open.isEmpty()) return false
        open.toList().forEach { it.dismiss() }
        open.clear()
        return true
    }

    /** Shows [p] at (x, y) of [anchor]'s window, kept inside it: a card that would run past the
     *  right or bottom edge opens to the left of x or above y. With [below] (a view's height, the
     *  view at y) it opens under the view, or above it in the lower half of the window. */
    private fun place(anchor: View, p: PopupWindow, x: Int, y: Int, below: Int = -1) {
        val root = anchor.rootView
        val v = p.contentView
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val w = v.measuredWidth
        val h = v.measuredHeight
        p.width = w                       // rows fill the card, not the screen
        val px = if (x + w > root.width && x - w >= 0) x - w else x
        val py = when {
            below >= 0 -> if (y + below + h <= root.height || y < root.height / 2) y + below else y - h
            y + h > root.height && y - h >= 0 -> y - h
            else -> y
        }
        open.add(p)
        p.setOnDismissListener { open.remove(p) }
        p.showAtLocation(anchor, Gravity.TOP or Gravity.START, px.coerceAtLeast(0), py.coerceAtLeast(0))
    }

    /** The card of [entries]; [depth] is 0 for a main menu and grows by one per submenu. */
    private fun card(anchor: View, entries: List<Entry>, depth: Int): PopupWindow {
        val c = anchor.context
        val look = look(c)
        val d = c.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            minimumWidth = dp(200)
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = GradientDrawable().apply {
                cornerRadius = look.radius * d
                setColor(look.bg)
                setStroke(1, look.border)
            }
            elevation = dp(8).toFloat()
        }
        val popup = PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Rows leave room for a check mark when any row of the card can carry one.
        val checks = entries.any { it is Item && it.checked }
        for (e in entries) {
            if (e is Sep) {
                box.addView(View(c).apply { setBackgroundColor(look.border) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                        setMargins(dp(8), dp(4), dp(8), dp(4))
                    })
                continue
            }
            val label = if (e is Item) e.label else (e as Sub).label
            val row = TextView(c).apply {
                text = label
                textSize = 14f
                setTextColor(look.fg)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                compoundDrawablePadding = dp(10)
                isFocusable = true
                background = hover(look, d)
                val start = if (e is Item && e.checked) c.getDrawable(R.drawable.ic_check)?.mutate()?.apply { setTint(look.fg) }
                    else if (checks) ColorDrawable(Color.TRANSPARENT) else null
                val end = if (e is Sub) c.getDrawable(R.drawable.ic_chevron_right)?.mutate()?.apply { setTint(look.fg) } else null
                start?.setBounds(0, 0, dp(16), dp(16))
                end?.setBounds(0, 0, dp(16), dp(16))
                setCompoundDrawablesRelative(start, null, end, null)
            }
            row.setOnClickListener {
                when (e) {
                    is Item -> { dismissAll(); e.action() }
                    is Sub -> {
                        // One submenu per level: a deeper one closes first.
                        while (open.size > depth + 1) open.removeAt(open.lastIndex).dismiss()
                        val at = IntArray(2).also { row.getLocationInWindow(it) }
                        val sub = card(anchor, e.items, depth + 1)
                        val right = at[0] + row.width + dp(4)
                        sub.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                        val x = if (right + sub.contentView.measuredWidth > anchor.rootView.width)
                            at[0] - sub.contentView.measuredWidth - dp(4) else right
                        place(anchor, sub, x, at[1] - dp(4))
                    }
                }
            }
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)))
        }
        return popup
    }
}
