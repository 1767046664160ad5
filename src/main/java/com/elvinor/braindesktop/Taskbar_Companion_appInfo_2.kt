package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_appInfo_2(val style: String) : Lambda<Boolean>(1), (String) -> Boolean {
    /**
     * The slash matters: with style "a", "ab/x" gives true and "a/x" gives false.
     */
    override fun invoke(it: String): Boolean = !it.startsWith("$style/")
}
