package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_syncVisible_1(val now: Long) : Lambda<Boolean>(1), (Long) -> Boolean {
    /**
     * Strictly greater: with now 10_000, a stamp of 6_000 is false and 5_999 true.
     */
    override fun invoke(it: Long): Boolean = now - it > 4_000
}
