/*
 * A FrameLayout that keeps a peeking taskbar open while it is being touched.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class TaskbarOverlayBox(context: Context, private val service: TaskbarService) : FrameLayout(context) {
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    if (service.peek) {
      // The pending collapse is removed first so that only one is ever queued, and each touch
      // moves it to 5000 ms after the latest event.
      service.main.removeCallbacks(service.collapse)
      service.main.postDelayed(service.collapse, 5000L)
    }
    return super.dispatchTouchEvent(ev)
  }
}
