/*
 * Shows the clipboard history as an AlertDialog hosted by an otherwise bare activity, which
 * finishes as soon as the dialog is dismissed. onCreate builds a list inside the dialog, and
 * refresh() then reads ClipHistory.state into items, syncs the empty text and neutral button, and
 * redraws the rows. Gaining window focus grabs the newest clip and refreshes again. Row buttons
 * change ClipHistory and then call refresh(). Picking a row copies the clip, closes the dialog,
 * and sends an ordered paste broadcast within this package.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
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

// The clipboard history dialog: pick an entry to paste it, pin or delete entries.
class ClipboardActivity : Activity() {
    private var dlg: AlertDialog? = null
    private var emptyText: TextView? = null
    /**
     * The rows currently shown, read by both the adapter and the click listener; only refresh()
     * replaces it, always before notifyDataSetChanged().
     */
    private var items = listOf<ClipHistory.Item>()
    private val adapter = Rows()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val dp = resources.displayMetrics.density

        // The position indexes items directly, which holds because the adapter's count is
        // items.size.
        val list = ListView(this).apply { adapter = this@ClipboardActivity.adapter; setOnItemClickListener { _, _, i, _ -> pick(items[i]) } }
        val empty = TextView(this).apply {
            gravity = Gravity.CENTER
            setPadding((24 * dp).toInt(), (32 * dp).toInt(), (24 * dp).toInt(), (32 * dp).toInt())
        }
        // The list hides itself and shows this text whenever the adapter reports zero rows.
        list.emptyView = empty

        val box = FrameLayout(this).apply { addView(list); addView(empty) }
        dlg = AlertDialog.Builder(this).setTitle("Clipboard").setView(box)
            .setNeutralButton("Clear all", null).setNegativeButton("Close", null).create()
            .also { d ->
                d.setOnDismissListener { finish() }
                // getButton() only returns the buttons once the dialog is shown, so the listener
                // below must be attached after this call.
                d.show()
                // Rewired after show() so a click does not close the dialog: it turns history
                // on while it is off and clears it while it is on.
                d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    if (!ClipHistory.state(this).on) ClipHistory.setOn(this, true) else ClipHistory.clear(this)
                    refresh()
                }
            }
        emptyText = empty
        // dlg is assigned by now, so this first refresh can also set the neutral button's label
        // and visibility.
        refresh()
    }

    // Opened again while showing: close the current dialog.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Dismissing fires the dismiss listener, which finishes the activity, so opening it a
        // second time closes it.
        dlg?.dismiss()
    }

    // Grab the newest clip each time the window gains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The grab callback may arrive after the dialog has closed; the isFinishing check skips
        // refreshing a finished activity.
        if (hasFocus) ClipHistory.grab(this) { if (!isFinishing) refresh() }
    }

    private fun refresh() {
        val st = ClipHistory.state(this)
        // While history is off only pinned entries stay visible: three entries with one pinned
        // give a single row.
        items = if (st.on) st.items else st.items.filter { it.pinned }
        emptyText?.text = when { st.on -> "Nothing copied yet. Text, links and images you copy show up here."; else -> "Clipboard history is off." }
        // Sync the neutral button every refresh: it clears while on, offers to turn on while off,
        // and hides while on when there is nothing unpinned to clear.
        dlg?.getButton(AlertDialog.BUTTON_NEUTRAL)?.let { btn ->
            btn.text = if (st.on) "Clear all" else "Turn on"
            // With history on and both entries pinned there is nothing to clear and the button
            // hides; unpinning one makes it visible again.
            btn.visibility = if (st.on && items.none { !it.pinned }) View.GONE else View.VISIBLE
        }
        adapter.notifyDataSetChanged()
    }

    private fun pick(item: ClipHistory.Item) {
        // Load the clip, close the dialog, then ask for it to be pasted.
        if (!ClipHistory.copy(this, item)) { Toast.makeText(this, "Could not copy it", Toast.LENGTH_SHORT).show(); return }
        // Dismissing finishes this activity, so the broadcast and its toast use the application
        // context, which outlives it.
        val app = applicationContext
        dlg?.dismiss()
        // The initial result code is 0, which differs from RESULT_OK (-1), so the "Copied" toast
        // shows unless a receiver in this package sets RESULT_OK.
        app.sendOrderedBroadcast(
            Intent(ACTION_PASTE).setPackage(packageName), null,
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // Nobody pasted it: at least tell that it was copied.
                    if (resultCode != RESULT_OK) Toast.makeText(app, "Copied", Toast.LENGTH_SHORT).show()
                }
            },
            null, 0, null, null
        )
    }

    private fun textColor(): Int {
        // The dialog's own themed context supplies the colour, so icons match the dialog; mid grey
        // is used if the attribute is missing.
        val ta = (dlg?.context ?: this).obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        val c = ta.getColor(0, 0xFF808080.toInt()); ta.recycle(); return c
    }

    private inner class Rows : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(p: Int) = items[p]
        override fun getItemId(p: Int) = items[p].id

        /**
         * Every call builds a new row from items[p], with the clip body on the left and pin and
         * delete buttons on the right.
         */
        override fun getView(p: Int, v: View?, parent: ViewGroup?): View {
            val dp = resources.displayMetrics.density
            val item = items[p]
            val tint = ColorStateList.valueOf(textColor())

            return LinearLayout(this@ClipboardActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (48 * dp).toInt()
                setPadding((20 * dp).toInt(), (6 * dp).toInt(), (8 * dp).toInt(), (6 * dp).toInt())

                val body: View = if (item.image) {
                    ImageView(this@ClipboardActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(0, (72 * dp).toInt(), 1f)
                        scaleType = ImageView.ScaleType.FIT_START
                        adjustViewBounds = true
                        contentDescription = "Image"
                        // Image items show a thumbnail delivered through a callback.
                        val thumb = (160 * dp).toInt()
                        ClipHistory.thumb(this@ClipboardActivity, item, thumb) { bmp ->
                            setImageBitmap(bmp)
                        }
                    }
                } else {
                    TextView(this@ClipboardActivity).apply {
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        // Text is trimmed and capped at 400 characters before the three-line
                        // ellipsis; a null text leaves the row blank.
                        text = item.text?.trim()?.take(400)
                        maxLines = 3
                        ellipsize = TextUtils.TruncateAt.END
                        textSize = 15f
                    }
                }
                addView(body)

                fun addBtn(icon: Int, desc: String, on: Boolean, action: () -> Unit) {
                    addView(ImageButton(this@ClipboardActivity).apply {
                        layoutParams = LinearLayout.LayoutParams((44 * dp).toInt(), (44 * dp).toInt())
                        setImageResource(icon)
                        imageTintList = tint
                        // The pin icon is dimmed while the entry is unpinned; delete always passes
                        // true and stays fully opaque.
                        alpha = if (on) 1f else 0.4f
                        setBackgroundResource(R.drawable.bg_item_ripple)
                        contentDescription = desc
                        tooltipText = desc
                        isFocusable = false
                        // Every action is followed by refresh(), so the rows and the neutral
                        // button reflect the change at once.
                        setOnClickListener { action(); refresh() }
                    })
                }

                addBtn(R.drawable.ic_pin, if (item.pinned) "Unpin" else "Pin", item.pinned) {
                    // Toggles the pin by passing the opposite of the entry's current state.
                    ClipHistory.pin(this@ClipboardActivity, item.id, !item.pinned)
                }
                addBtn(R.drawable.ic_win_close, "Delete", true) {
                    ClipHistory.remove(this@ClipboardActivity, item.id)
                }
            }
        }
    }

    companion object {
        const val ACTION_PASTE = "com.elvinor.braindesktop.CLIP_PASTE"

        /**
         * Any exception from startActivity is returned as a failed Result instead of being thrown;
         * NEW_TASK lets a non-activity context start it.
         */
        fun open(c: Context): Result<Unit> = runCatching {
            c.startActivity(Intent(c, ClipboardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
    }
}
