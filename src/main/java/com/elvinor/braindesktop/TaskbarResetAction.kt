/*
 * Turns off the always-shown taskbar setting, then refreshes the taskbar's alignment.
 */
package com.elvinor.braindesktop

internal class TaskbarResetAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { Prefs.setTaskbarAlways(activity, false); Taskbar.refreshAlignment() }
}
