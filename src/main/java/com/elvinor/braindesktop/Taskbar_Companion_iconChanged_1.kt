package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_iconChanged_1(val pkg: String) : Lambda<Boolean>(1), (String) -> Boolean {
    /**
     * The slash anchors the match: "a/com.x" ends with "/com.x", "a/zcom.x" does not.
     */
    override fun invoke(it: String): Boolean = it.endsWith("/$pkg")
}
