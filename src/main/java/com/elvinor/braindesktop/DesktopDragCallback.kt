/*
 * Lets desktop icons be dragged through ItemTouchHelper, with swipes disabled. onChildDraw stores
 * the live drag offset, and clearView uses it on release to find the cell under the icon's centre.
 * A drop on another cell swaps the two entries and saves the package order. A short move opens the
 * app menu instead. iconHeldAt is Long.MAX_VALUE while dragging and holds the release time
 * afterwards.
 */
package com.elvinor.braindesktop

import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

internal class DesktopDragCallback(dragDirs: Int, private val activity: MainActivity) : ItemTouchHelper.SimpleCallback(dragDirs, 0) {
    var dragX = 0f; var dragY = 0f
    override fun getMovementFlags(rv: RecyclerView, vh: RecyclerView.ViewHolder): Int =
        // blank cells never start a drag
        if (activity.desktopAdapter.apps.getOrNull(vh.bindingAdapterPosition)?.packageName.isNullOrEmpty())
            0 else super.getMovementFlags(rv, vh)

    /**
     * Returning false leaves the adapter untouched during the drag, so the swap happens only once,
     * in clearView.
     */
    override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false
    override fun onSwiped(vh: RecyclerView.ViewHolder, d: Int) {}
    override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
        super.onSelectedChanged(vh, state)
        if (state == ItemTouchHelper.ACTION_STATE_DRAG) activity.iconHeldAt = Long.MAX_VALUE
    }
    override fun onChildDraw(c: Canvas, rv: RecyclerView, vh: RecyclerView.ViewHolder, dX: Float, dY: Float,
                             state: Int, active: Boolean) {
        if (active) { dragX = dX; dragY = dY }
        super.onChildDraw(c, rv, vh, dX, dY, state, active)
    }
    override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
        // where the icon is dropped and how far it moved decide drop vs tap
        val v = vh.itemView
        // For example, dX 30 and dY 40 give 50 pixels, which is then tested against a third of the
        // cell width.
        val moved = Math.hypot(dragX.toDouble(), dragY.toDouble()).toFloat()
        val cx = v.left + dragX + v.width / 2f
        val cy = v.top + dragY + v.height / 2f
        val target = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it != v &&
            cx >= it.left && cx < it.right && cy >= it.top && cy < it.bottom }

        // The offsets are cleared before anything else so the next drag starts from zero.
        dragX = 0f; dragY = 0f
        super.clearView(rv, vh)
        activity.iconHeldAt = SystemClock.uptimeMillis()
        val from = vh.bindingAdapterPosition
        // This is -1 when no other cell lies under the centre, which rules out a swap.
        val to = target?.let { rv.getChildAdapterPosition(it) } ?: -1
        // dropped on another cell: swap and save the order; barely moved: treat as a tap
        if (from >= 0 && to >= 0 && MainActivity.cachedApps != null) {
            activity.desktopAdapter.swap(from, to)
            Prefs.setDesktopApps(activity, activity.desktopAdapter.apps.map { it.packageName })
        } else if (moved < v.width / 3f) {
            activity.desktopAdapter.apps.getOrNull(from)?.let { activity.showAppMenu(it, v) }
        }
    }
}
