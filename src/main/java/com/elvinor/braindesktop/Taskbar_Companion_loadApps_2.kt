package com.elvinor.braindesktop

import kotlin.jvm.internal.Lambda

private object Taskbar_Companion_loadApps_2 : Lambda<CharSequence>(1), (AppInfo) -> CharSequence {
    /**
     * Maps an app to its package name; label and other fields are omitted.
     */
    override fun invoke(it: AppInfo): CharSequence = it.packageName
}
