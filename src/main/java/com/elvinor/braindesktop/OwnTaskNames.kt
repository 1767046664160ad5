/*
 * Collects the second element of each own-task pair into a set of names.
 */
package com.elvinor.braindesktop

import android.content.Context

class OwnTaskNames(private val ctx: Context) : () -> Set<String> {
    override fun invoke(): Set<String> = Taskbar.ownTasks(ctx).map { it.second }.toSet()
}
