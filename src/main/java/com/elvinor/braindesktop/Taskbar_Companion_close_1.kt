package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private object Taskbar_Companion_close_1 : Lambda<Unit>(0), () -> Unit {
    /**
     * Does nothing; fills a callback slot when no follow-up is needed.
     */
    override fun invoke() {}
}
