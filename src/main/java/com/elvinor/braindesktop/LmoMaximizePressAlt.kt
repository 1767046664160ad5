package com.elvinor.braindesktop

/** Presses the "maximizeView" control for `id`; true if that worked, else null. */
internal class LmoMaximizePressAlt(private val service: TaskbarService, private val id: Int) : () -> Boolean? {
    override fun invoke(): Boolean? {
        val ok = service.pressLmoId(id, "maximizeView")
        // Maps false to null, so this never returns false.
        return if (!ok) null else ok
    }
}
