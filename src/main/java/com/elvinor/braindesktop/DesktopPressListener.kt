/*
 * A long press on an empty spot or a blank cell of the desktop grid opens the desktop menu.
 */
package com.elvinor.braindesktop

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

internal class DesktopPressListener(private val grid: RecyclerView, private val activity: MainActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onLongPress(e: MotionEvent) {
        val child = grid.findChildViewUnder(e.x, e.y)
        val pos = if (child != null) grid.getChildAdapterPosition(child) else RecyclerView.NO_POSITION
        val pkg = activity.desktopAdapter.apps.getOrNull(pos)?.packageName
        // The grid's left and top are added to turn grid-local coordinates into the parent's.
        if (pkg.isNullOrEmpty()) activity.showDesktopMenu(grid, e.x + grid.left, e.y + grid.top)
    }
}
