/*
 * Runs service.findSystemUi with the id finder for thenViewId and returns its first node, or null
 * if nothing matched.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class TileDialogSwitch(private val service: TaskbarService, private val thenViewId: String) : () -> AccessibilityNodeInfo? {
  override fun invoke(): AccessibilityNodeInfo? = service.findSystemUi(SystemUiIdSearch(thenViewId)).firstOrNull()
}
