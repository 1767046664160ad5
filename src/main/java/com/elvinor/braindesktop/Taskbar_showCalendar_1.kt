package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

// no action
private object Taskbar_showCalendar_1 : Lambda<Unit>(0), () -> Unit {
    /**
     * Passed where a callback is required; invoking it changes nothing.
     */
    override fun invoke() {}
}
