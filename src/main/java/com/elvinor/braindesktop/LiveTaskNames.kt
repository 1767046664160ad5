/*
 * Returns the distinct second parts of the pairs ownTasks gives, recomputed on each call.
 */
package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.ownTasks

private class LiveTaskNames(val c: Context) : () -> Set<String> {
    override fun invoke(): Set<String> =
                ownTasks(c).map { it.second }.toSet()
}
