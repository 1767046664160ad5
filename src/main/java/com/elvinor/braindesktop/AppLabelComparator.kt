/*
 * Orders apps alphabetically by label, ignoring letter case.
 */
package com.elvinor.braindesktop

class AppLabelComparator : Comparator<AppInfo> {
    override fun compare(a: AppInfo, b: AppInfo): Int = compareValues(a.label.lowercase(), b.label.lowercase())
}
