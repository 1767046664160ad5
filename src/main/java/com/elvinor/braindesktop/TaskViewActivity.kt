/*
 * Shows the running apps in an AlertDialog hosted by an otherwise empty activity whose life ends
 * with the dialog. The list is a snapshot from Taskbar.runningApps, held in apps and drawn by the
 * inner adapter. picked holds ticked package names and closing counts outstanding close callbacks.
 * refresh re-reads the snapshot, prunes ticks and updates the buttons; it runs after every tick
 * change and every finished close. While closing is above zero, rows no longer bring apps up and
 * both close actions are disabled and ignored.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/** **Task View**: a dialog listing the running apps. Tap a row to bring the
 *  app up, tick rows for **Close selected**, or close one or all of them. */
class TaskViewActivity : Activity() {
    /**
     * Built in onCreate; the null-safe uses in refresh and onNewIntent tolerate its absence.
     */
    private var dlg: AlertDialog? = null
    private var apps = listOf<AppInfo>()
    /**
     * Keyed by package name and insertion-ordered; a tick survives refreshes only while that
     * package is still in apps.
     */
    private val picked = LinkedHashSet<String>()   // ticked package names
    private var closing = 0   // closes still pending
    /**
     * Reads apps directly, so after apps is replaced a notifyDataSetChanged is enough to redraw.
     */
    private val adapter = Rows()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val d = resources.displayMetrics.density

        // Converts dp to pixels by truncation, e.g. 24dp at density 2.75 gives 66px.
        fun dp(n: Int) = (n * d).toInt()

        val list = ListView(this).apply {
            adapter = this@TaskViewActivity.adapter
            setOnItemClickListener { _, _, position, _ -> bringUp(apps[position]) }
        }
        val empty = TextView(this).apply {
            gravity = Gravity.CENTER
            text = "No apps are running."
            setPadding(dp(24), dp(32), dp(24), dp(32))
        }
        list.emptyView = empty
        val content = FrameLayout(this).apply {
            addView(list)
            addView(empty)   // AdapterView reveals its emptyView sibling
        }

        // The buttons get null listeners here and real ones after show, because AlertDialog's own
        // button listeners always dismiss the dialog, which would finish the activity before a
        // close could run.
        dlg = AlertDialog.Builder(this)
            .setTitle("Task View")
            .setView(content)
            .setNeutralButton("Close selected", null)
            .setPositiveButton("Close all", null)
            .setNegativeButton("Cancel", null)
            .create()
            .apply {
                // Every dismissal — acted or backed — closes the activity.
                setOnDismissListener { finish() }
            }
        dlg!!.show()
        // getButton returns the buttons only once the dialog is shown, so these listeners must be
        // attached after show.
        dlg!!.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Only the ticked apps that are still listed.
            close(apps.filter { it.packageName in picked })
        }
        dlg!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { close(apps) }

        // The first refresh also runs after show, since it needs the buttons to set their
        // visibility and enabled state.
        refresh()
    }

    /** A second launch dismisses the open dialog, which finishes this activity. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        dlg?.dismiss()
    }

    private fun refresh() {
        apps = Taskbar.runningApps()
        // Drop ticks for apps that are no longer running.
        picked.retainAll(apps.map { it.packageName }.toSet())
        dlg?.getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
            // Hidden when nothing's ticked.
            visibility = if (picked.isEmpty()) View.GONE else View.VISIBLE
            // Counts ticks still running after pruning, e.g. three ticked with one exited gives
            // "Close selected (2)".
            text = "Close selected (${picked.size})"
            isEnabled = closing == 0
        }
        dlg?.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
            // Close all is hidden when the list is empty, leaving the empty view with only Cancel.
            visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE
            isEnabled = closing == 0
        }
        adapter.notifyDataSetChanged()
    }

    private fun bringUp(app: AppInfo) {
        if (closing > 0) return
        // Dismissing afterwards finishes the activity through the dismiss listener.
        Taskbar.activate(this, app)
        dlg?.dismiss()
    }

    private fun close(list: List<AppInfo>) {
        if (list.isEmpty() || closing > 0) return
        // One pending close per app; each callback decrements the count, so the buttons come back
        // only after the last one reports.
        closing = list.size
        refresh()   // disable the buttons while the closes run
        for (app in list) Taskbar.close(this, app) {
            // Moving to the UI thread keeps closing, picked and the views on one thread, whichever
            // thread the callback uses.
            runOnUiThread {
                closing--
                picked.remove(app.packageName)
                // Skips the refresh once the activity is finishing, since the dialog is going
                // away.
                if (!isFinishing) refresh()
            }
        }
        // Without the taskbar service, don't wait for the closes.
        if (TaskbarService.instance == null) {
            // Resets the counter at once so the buttons become usable again.
            closing = 0
            refresh()
        }
    }

    /** The theme's primary text color, used to tint the close buttons. */
    private fun textColor(): Int {
        // The dialog's own context, once it exists.
        val ctx: Context = dlg?.context ?: this
        val a = ctx.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        // Grey 0xFF808080 is used when the attribute can't be resolved; the typed array is
        // recycled right after reading.
        val color = a.getColor(0, 0xFF808080.toInt())
        a.recycle()
        return color
    }

    private inner class Rows : BaseAdapter() {
        override fun getCount() = apps.size
        override fun getItem(position: Int) = apps[position]
        /**
         * Ids are package-name hashes, so two packages whose hashes collide share an id.
         */
        override fun getItemId(position: Int) = apps[position].packageName.hashCode().toLong()

        override fun getView(position: Int, v: View?, parent: ViewGroup?): View {
            val ctx = this@TaskViewActivity
            val d = ctx.resources.displayMetrics.density
            val app = apps[position]
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (56 * d).toInt()
                setPadding((20 * d).toInt(), (6 * d).toInt(), (8 * d).toInt(), (6 * d).toInt())
                addView(ImageView(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams((36 * d).toInt(), (36 * d).toInt())
                        .apply { marginEnd = (16 * d).toInt() }
                    setImageDrawable(app.icon)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
                addView(TextView(ctx).apply {
                    // weight 1: the label takes what's left, so a long one
                    // ellipsizes instead of shoving the check off the row.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    text = app.label
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    textSize = 16f
                })
                // The CheckBox marks the app for "Close selected".
                addView(CheckBox(ctx).apply {
                    // Set before the listener is attached, so restoring the tick doesn't fire it
                    // and loop back into refresh.
                    isChecked = app.packageName in picked
                    contentDescription = "Select ${app.label}"
                    isFocusable = false   // the row is the touch target
                    setOnCheckedChangeListener { _, on ->
                        if (on) picked.add(app.packageName) else picked.remove(app.packageName)
                        // Updates the Close selected count and visibility and rebuilds the rows.
                        refresh()
                    }
                })
                addView(ImageButton(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams((44 * d).toInt(), (44 * d).toInt())
                    setImageResource(R.drawable.ic_win_close)
                    imageTintList = ColorStateList.valueOf(textColor())
                    setBackgroundResource(R.drawable.bg_item_ripple)
                    contentDescription = "Close ${app.label}"
                    tooltipText = "Close"
                    // Not focusable, so row clicks still reach the list's item listener; its own
                    // click closes just this app.
                    isFocusable = false
                    setOnClickListener { close(listOf(app)) }
                })
            }
        }
    }

    companion object {
        /** Opens Task View in a new task, without animation. */
        fun open(c: Context) = runCatching {
            c.startActivity(Intent(c, TaskViewActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
    }
}
