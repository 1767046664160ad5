/*
 * Builds the clipboard history list inside a Panel dialog, with a ListView, a text for the empty
 * state, a "Clear all"/"Turn on" button and a "Close" button. Every change goes through
 * ClipHistory and then refresh(). refresh() rereads the state, keeps only pinned items while
 * history is off, and tells the Rows adapter to redraw. Picking a row copies the item, closes the
 * dialog and sends an ordered paste broadcast. Each row also has pin and delete buttons.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/** The clipboard history list, shown in a [Panel] dialog. */
internal class ClipPanel(val c: Context, onClose: () -> Unit) {
    private val adapter = Rows()
    /**
     * Both the adapter and the click listener index into this list, and only refresh() replaces
     * it, so a row position always matches the last refresh.
     */
    private var items: List<ClipHistory.Item> = emptyList()
    private val list = ListView(c)
    private val empty = TextView(c)
    private val frame = FrameLayout(c).apply {
        addView(list)
        addView(empty)
    }
    val panel = Panel(c, "Clipboard", frame, true, onClose)
    /**
     * This is assigned in init from panel.button, and refresh() reads it, so refresh() must not
     * run before that assignment.
     */
    private val clear: TextView

    init {
        clear = panel.button("Clear all") {
            // While history is off the button reads "Turn on" and switches history on; otherwise
            // it clears the history.
            if (!ClipHistory.state(c).on) ClipHistory.setOn(c, true) else ClipHistory.clear(c)
            refresh()
        }
        panel.styleList(list)
        list.adapter = adapter
        // i indexes the same items list the adapter draws from, so the click picks the row the
        // user sees.
        list.setOnItemClickListener { _, _, i, _ -> pick(items[i]) }
        empty.gravity = Gravity.CENTER
        empty.setTextColor(panel.look.fg)
        empty.setPadding(panel.dp(24), panel.dp(24), panel.dp(24), panel.dp(24))
        list.emptyView = empty
        panel.button("Close") { dismiss() }
        // Grab the clipboard whenever the panel gains focus, then refresh if it is still showing.
        panel.dialog.window?.decorView?.viewTreeObserver?.addOnWindowFocusChangeListener { hasFocus ->
            if (hasFocus) ClipHistory.grab(c) { if (panel.dialog.isShowing) refresh() }
        }
        // This first fill shows the current state before any focus event arrives.
        refresh()
    }

    fun show() = panel.show()

    fun dismiss() { panel.dialog.dismiss() }

    fun refresh() {
        val s = ClipHistory.state(c)
        // For example, with history off and three stored items of which one is pinned, only that
        // one pinned item is listed.
        items = if (s.on) s.items else s.items.filter { it.pinned }
        empty.text = if (s.on) "Nothing copied yet. Text, links and images you copy show up here."
            else "Clipboard history is off."
        clear.text = if (s.on) "Clear all" else "Turn on"
        // While history is on, the button shows only if something unpinned is there to clear.
        clear.visibility = if (!s.on || items.any { !it.pinned }) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun pick(item: ClipHistory.Item) {
        // If the copy fails, the toast shows and the dialog stays open.
        if (!ClipHistory.copy(c, item)) { Toast.makeText(c, "Could not copy it", Toast.LENGTH_SHORT).show(); return }
        // The application context carries the broadcast and the result toast, because the panel is
        // dismissed before the result arrives.
        val app = c.applicationContext
        dismiss()
        // The ordered broadcast stays within this package and starts with result code 0. If no
        // receiver sets RESULT_OK, the final receiver shows "Copied" so the user knows the item is
        // on the clipboard even though nothing pasted it.
        app.sendOrderedBroadcast(Intent(ClipboardActivity.ACTION_PASTE).setPackage(app.packageName), null,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { if (resultCode != Activity.RESULT_OK) Toast.makeText(app, "Copied", Toast.LENGTH_SHORT).show() }
            }, null, 0, null, null)
    }

    /**
     * A new row view is built on every call, and convertView is never reused.
     */
    inner class Rows : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = items[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            val tint = ColorStateList.valueOf(panel.look.fg)

            // This local helper adds one icon button, and after its action runs, refresh() reloads
            // the list.
            fun LinearLayout.button(icon: Int, desc: String, active: Boolean, click: () -> Unit) {
                addView(ImageButton(c).apply {
                    layoutParams = LinearLayout.LayoutParams(panel.dp(40), panel.dp(40))
                    setImageResource(icon)
                    imageTintList = tint
                    alpha = if (active) 1f else 0.4f
                    background = panel.hover()
                    contentDescription = desc
                    tooltipText = desc
                    isFocusable = false   // a focusable child would stop the row from taking list item clicks
                    setOnClickListener { click(); refresh() }
                })
            }

            return LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = panel.dp(48)
                setPadding(panel.dp(20), panel.dp(6), panel.dp(8), panel.dp(6))
                // Image items get a thumbnail that ClipHistory.thumb delivers through a callback.
                // Text items show their trimmed text, cut to 400 characters and ellipsized after
                // three lines.
                addView(if (item.image) ImageView(c).apply {
                    layoutParams = LinearLayout.LayoutParams(0, panel.dp(72), 1f)
                    scaleType = ImageView.ScaleType.FIT_START
                    adjustViewBounds = true
                    contentDescription = "Image"
                    ClipHistory.thumb(c, item, panel.dp(160)) { setImageBitmap(it) }
                } else TextView(c).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    text = item.text?.trim()?.take(400)
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                    textSize = 14f
                    setTextColor(panel.look.fg)
                })
                // A tap sets pinned to the opposite of the row's current value.
                button(R.drawable.ic_pin, if (item.pinned) "Unpin" else "Pin", item.pinned) {
                    ClipHistory.pin(c, item.id, !item.pinned)
                }
                button(R.drawable.ic_win_close, "Delete", true) {
                    ClipHistory.remove(c, item.id)
                }
            }
        }
    }
}
