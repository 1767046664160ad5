package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_syncVisible_2(val now: Long) : Lambda<Boolean>(1), (Pair<Boolean, Long>) -> Boolean {
    /**
     * Judges by timestamp alone, ignoring the Boolean; a gap of exactly 3_000 is false.
     */
    override fun invoke(it: Pair<Boolean, Long>): Boolean = now - it.second > 3_000
}
