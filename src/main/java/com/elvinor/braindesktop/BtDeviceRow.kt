/*
 * Finds the system UI node whose text is exactly name and returns service.clickable for it, or
 * null when no node's text equals name.
 */
package com.elvinor.braindesktop

import android.view.accessibility.AccessibilityNodeInfo

internal class BtDeviceRow(private val service: TaskbarService, private val name: String) : () -> AccessibilityNodeInfo? {
  override fun invoke(): AccessibilityNodeInfo? {
    val n = service.findSystemUi(BtDeviceTextSearch(name)).firstOrNull { it.text?.toString() == name } ?: return null
    return service.clickable(n)
  }
}
