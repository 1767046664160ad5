package com.elvinor.braindesktop

/** Launch [app] into the bounds of the [i]th snap position. */
internal class SnapLaunchAction(
    private val taskbar: Taskbar,
    private val app: AppInfo,
    private val snaps: List<WindowChrome.Snap>,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // i must index snaps; an out-of-range value throws IndexOutOfBoundsException.
        Taskbar.launch(taskbar.ctx, app, WindowChrome.snapBounds(taskbar.ctx, snaps[i]), false)
    }
}
