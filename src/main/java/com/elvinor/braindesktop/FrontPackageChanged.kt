/*
 * Returns null while the service's frontPkg still equals before, and true once it has changed.
 */
package com.elvinor.braindesktop

internal class FrontPackageChanged(private val service: TaskbarService, private val before: String) : () -> Boolean? {
  override fun invoke(): Boolean? {
    if (service.frontPkg == before) return null
    return true
  }
}
