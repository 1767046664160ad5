package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.ownTasks
import kotlin.jvm.internal.Lambda

private class Taskbar_Companion_syncVisible_tasks_2(val c: Context) : Lambda<Set<String>>(0), () -> Set<String> {
    /**
     * Keeps only each pair's second element; duplicates collapse in the set.
     */
    override fun invoke(): Set<String> =
                ownTasks(c).map { it.second }.toSet()
}
