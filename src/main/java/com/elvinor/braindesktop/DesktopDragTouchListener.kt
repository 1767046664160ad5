package com.elvinor.braindesktop

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class DesktopDragTouchListener(private val downX: Ref.FloatRef, private val downY: Ref.FloatRef, private val activity: MainActivity, private val slop: Int, private val helper: ItemTouchHelper) : RecyclerView.SimpleOnItemTouchListener() {

    override fun onInterceptTouchEvent(p1: RecyclerView, p2: android.view.MotionEvent): Boolean {
        when (p2.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                downX.element = p2.x
                downY.element = p2.y
            }
            android.view.MotionEvent.ACTION_MOVE -> {
                // A drag starts only after the pointer passes slop from the down point and no drag
                // is running.
                if (activity.iconHeldAt != Long.MAX_VALUE && Math.hypot((p2.x - downX.element).toDouble(), (p2.y - downY.element).toDouble()).toFloat() > slop) {
                    // Uses the down point, not the current one, so the first icon touched is the
                    // one dragged.
                    val child = p1.findChildViewUnder(downX.element, downY.element)
                    val vh = child?.let { p1.getChildViewHolder(it) }
                    if (vh != null && !activity.desktopAdapter.apps.getOrNull(vh.bindingAdapterPosition)?.packageName.isNullOrEmpty()) helper.startDrag(vh)
                }
            }
        }
        // Never consumes the event, so taps and gestures still reach the grid.
        return false
    }

}
