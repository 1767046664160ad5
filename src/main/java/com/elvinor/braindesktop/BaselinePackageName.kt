/*
 * Maps an AppInfo to its package name, as a plain function value.
 */
package com.elvinor.braindesktop

private object BaselinePackageName : (AppInfo) -> CharSequence {
    override fun invoke(it: AppInfo): CharSequence = it.packageName
}
