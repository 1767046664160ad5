package com.elvinor.braindesktop

private object SavedPackageName : (AppInfo) -> CharSequence {
    /**
     * Same projection as BaselinePackageName: only the package name is kept.
     */
    override fun invoke(it: AppInfo): CharSequence = it.packageName
}
