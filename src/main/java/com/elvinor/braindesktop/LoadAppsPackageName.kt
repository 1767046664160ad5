/*
 * Maps an app to its package name, the CharSequence a joinToString transform takes.
 */
package com.elvinor.braindesktop

object LoadAppsPackageName : (AppInfo) -> CharSequence {
    override fun invoke(app: AppInfo): CharSequence {
        return app.packageName
    }
}
