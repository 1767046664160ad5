package com.elvinor.braindesktop

import android.content.Context
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.ScrollView

// ScrollView that never intercepts mouse events, so mouse presses and drags reach its children.
class MouseThroughScrollView(context: Context) : ScrollView(context) {
    /**
     * Touch and other sources keep normal scrolling; only mouse input skips interception.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if (ev.isFromSource(InputDevice.SOURCE_MOUSE)) false else super.onInterceptTouchEvent(ev)
}
