/*
 * Builds a dialog panel listing Taskbar.runningApps, where each row has a checkbox for selection
 * and its own close button. A tap on a row activates that app and dismisses the panel, and footer
 * buttons close the picked apps or all of them. The apps list and the picked package set are
 * shared between the adapter and refresh. refresh reloads the apps, drops picks that are no longer
 * running, and updates button visibility and enabled state. close counts outstanding Taskbar.close
 * callbacks in closing, and each callback is posted back to the main thread to lower the count.
 * Taps and further closes are blocked until the count reaches zero.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * The task-view panel: lists the running apps, brings one up on a
 * tap, and closes the selected ones or all of them.
 */
internal class TaskPanel(val c: Context, onClose: () -> Unit) {

    /** Number of closes still waiting for their callback. */
    private var closing = 0

    private val adapter = Rows()
    /**
     * This is the snapshot from the last refresh; row positions index into it, so it is replaced
     * only in refresh.
     */
    private var apps: List<AppInfo> = emptyList()
    /**
     * Picks are stored by package name, so a selection survives refreshes for as long as that app
     * is still running.
     */
    private val picked = mutableSetOf<String>()

    private val list = ListView(c)
    private val empty = TextView(c)
    /**
     * The empty text sits over the list in the same frame, and the ListView's emptyView setting
     * switches which of the two is visible.
     */
    private val frame = FrameLayout(c).apply {
        addView(list)
        addView(empty)
    }

    private val panel = Panel(c, "Task View", frame, false, onClose)

    /**
     * Filtering the current apps, rather than using picked directly, closes only entries that are
     * present in the list.
     */
    private val closeSelected = panel.button("Close selected") {
        close(apps.filter { it.packageName in picked })
    }
    private val closeAll = panel.button("Close all") { close(apps) }

    init {
        panel.styleList(list)
        list.adapter = adapter
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, p, _ ->
            // Bring the app up and get out of the way.
            bringUp(apps[p])
        }
        empty.gravity = Gravity.CENTER
        empty.text = "No apps are running."
        empty.setTextColor(panel.look.fg)
        empty.setPadding(panel.dp(24), panel.dp(24), panel.dp(24), panel.dp(24))
        list.emptyView = empty
        panel.button("Cancel") { dismiss() }
        // refresh runs last so that both footer buttons already exist when it sets their
        // visibility and text.
        refresh()
    }

    fun show() = panel.show()
    fun dismiss() = panel.dialog.dismiss()

    private fun refresh() {
        apps = Taskbar.runningApps()
        // Example: picked {a, b} with only a still running becomes {a}, so the button reads "Close
        // selected (1)".
        picked.retainAll(apps.map { it.packageName }.toSet())

        // "Close selected" appears only when something is picked, and both buttons are disabled
        // while any close is pending.
        closeSelected.visibility = if (picked.isEmpty()) View.GONE else View.VISIBLE
        closeSelected.text = "Close selected (${picked.size})"
        closeSelected.isEnabled = closing == 0
        closeAll.visibility = if (apps.isEmpty()) View.GONE else View.VISIBLE
        closeAll.isEnabled = closing == 0
        adapter.notifyDataSetChanged()
    }

    private fun bringUp(app: AppInfo) {
        // Taps are ignored while closes are in flight, so the panel is not dismissed in the middle
        // of a batch.
        if (closing > 0) return
        Taskbar.activate(c, app)
        dismiss()
    }

    private fun close(targets: List<AppInfo>) {
        // Only one batch runs at a time: a close while closing > 0 is dropped, and an empty target
        // list changes nothing.
        if (targets.isEmpty() || closing > 0) return
        // Example: closing three apps sets closing to 3, each callback lowers it by one, and the
        // refresh at 0 re-enables the buttons.
        closing = targets.size
        refresh()
        val main = Handler(Looper.getMainLooper())
        for (app in targets) Taskbar.close(c, app) {
            // The callback may come off the main thread.
            main.post {
                closing--
                picked.remove(app.packageName)
                // Once the panel is dismissed, the refresh is skipped, but the counter and the
                // picks are still updated.
                if (panel.dialog.isShowing) refresh()
            }
        }
        // Without the service, don't wait for the callbacks.
        if (TaskbarService.instance == null) {
            closing = 0
            refresh()
        }
    }

    /**
     * Builds every row afresh and ignores the recycled row, reading apps and picked from the
     * enclosing panel.
     */
    private inner class Rows : BaseAdapter() {

        override fun getCount() = apps.size
        override fun getItem(p: Int) = apps[p]
        override fun getItemId(p: Int) = apps[p].packageName.hashCode().toLong()

        override fun getView(p: Int, row: View?, parent: ViewGroup?): View {
            val app = apps[p]
            val tint = ColorStateList.valueOf(panel.look.fg)

            return LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = panel.dp(52)
                setPadding(panel.dp(20), panel.dp(4), panel.dp(8), panel.dp(4))

                addView(ImageView(c).apply {
                    layoutParams = LinearLayout.LayoutParams(panel.dp(32), panel.dp(32)).apply {
                        marginEnd = panel.dp(14)
                    }
                    setImageDrawable(app.icon)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })

                addView(TextView(c).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    text = app.label
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    textSize = 14f
                    setTextColor(panel.look.fg)
                })

                addView(CheckBox(c).apply {
                    // The state is restored from picked because rows are rebuilt on every refresh;
                    // it is set before the listener is attached, so restoring it does not fire the
                    // listener.
                    isChecked = app.packageName in picked
                    buttonTintList = tint
                    contentDescription = "Select ${app.label}"
                    // Not focusable, so the ListView still delivers item clicks for the row
                    // itself.
                    isFocusable = false
                    setOnCheckedChangeListener { _, on ->
                        if (on) picked += app.packageName else picked -= app.packageName
                        // Each toggle calls refresh, which updates the button count and rebuilds
                        // the rows through notifyDataSetChanged.
                        refresh()
                    }
                })

                addView(ImageButton(c).apply {
                    layoutParams = LinearLayout.LayoutParams(panel.dp(40), panel.dp(40))
                    setImageResource(R.drawable.ic_win_close)
                    imageTintList = tint
                    background = panel.hover()
                    contentDescription = "Close ${app.label}"
                    tooltipText = "Close"
                    isFocusable = false
                    // Closes just this app through the same batch path, so the click is ignored
                    // while another close is pending.
                    setOnClickListener { close(listOf(app)) }
                })
            }
        }
    }
}
