/*
 * Returns true once service.pressLmoId succeeds for id with maximizeView, and null while it fails.
 */
package com.elvinor.braindesktop

internal class LmoMaximizePress(private val service: TaskbarService, private val id: Int) : () -> Boolean? {
  override fun invoke(): Boolean? {
    if (!service.pressLmoId(id, "maximizeView")) return null
    return true
  }
}
