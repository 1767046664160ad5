/*
 * Reports a gesture's outcome to a waiting thread. Both completion and cancellation count down
 * done, so a thread waiting on it is always released.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class GestureDoneCallback(private val ok: Ref.BooleanRef, private val done: CountDownLatch) : AccessibilityService.GestureResultCallback() {
  /**
   * ok is set before countDown, so a thread released by await sees true.
   */
  override fun onCompleted(d: GestureDescription) { ok.element = true; done.countDown() }
  override fun onCancelled(d: GestureDescription) { done.countDown() }
}
