/*
 * Clears the taskbar-always preference, then refreshes the taskbar alignment.
 */
package com.elvinor.braindesktop

class ResumeTaskbarReset(private val activity: MainActivity) : Function0<Unit> {
    override fun invoke() {
        Prefs.setTaskbarAlways(activity, false)
        Taskbar.refreshAlignment()
    }

}
