package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private object Taskbar_Companion_saveApps_now_2 : Lambda<CharSequence>(1), (AppInfo) -> CharSequence {
    /**
     * Same projection as loadApps_2: only the package name is kept.
     */
    override fun invoke(it: AppInfo): CharSequence = it.packageName
}
