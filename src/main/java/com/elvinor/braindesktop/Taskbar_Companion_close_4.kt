package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_close_4(val drop: () -> Unit) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(closed: Boolean) {
            // Drops tracking state whether or not the close reported success.
            drop()
        }
}
