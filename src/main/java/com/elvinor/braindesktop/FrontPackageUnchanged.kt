package com.elvinor.braindesktop

/** True while the front package is still `before`, else null. */
internal class FrontPackageUnchanged(private val service: TaskbarService, private val before: String?) : () -> Boolean? {
    override fun invoke(): Boolean? {
        // Null as soon as frontPkg differs from before.
        return if (service.frontPkg == before) true else null
    }
}
