/*
 * Starts an ItemTouchHelper drag on a desktop icon once the finger moves beyond the slop while an
 * icon is held. The down event records the origin, and each move measures the straight-line
 * distance from it.
 */
package com.elvinor.braindesktop

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class DesktopDragTouchListener(private val activity: MainActivity, private val slop: Int, private val helper: ItemTouchHelper) : RecyclerView.SimpleOnItemTouchListener() {
    private var downX = 0f
    private var downY = 0f

    override fun onInterceptTouchEvent(rv: RecyclerView, e: android.view.MotionEvent): Boolean {
        when (e.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                // iconHeldAt equal to Long.MAX_VALUE means no icon is held; with slop 8, a move of
                // 6 and 8 gives distance 10 and starts a drag.
                if (activity.iconHeldAt != Long.MAX_VALUE && Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()).toFloat() > slop) {
                    // Looks up the view at the down point, so the drag targets the icon first
                    // touched.
                    val child = rv.findChildViewUnder(downX, downY)
                    val vh = child?.let { rv.getChildViewHolder(it) }
                    // Entries with a null or empty packageName never start a drag.
                    if (vh != null && !activity.desktopAdapter.apps.getOrNull(vh.bindingAdapterPosition)?.packageName.isNullOrEmpty()) helper.startDrag(vh)
                }
            }
        }
        // Returning false lets every event continue to the RecyclerView.
        return false
    }

}
