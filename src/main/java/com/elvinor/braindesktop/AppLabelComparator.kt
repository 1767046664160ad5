/*
 * Orders apps alphabetically by label, ignoring letter case.
 */
package com.elvinor.braindesktop

class AppLabelComparator : Comparator<AppInfo> {
    override fun compare(o: AppInfo, o1: AppInfo): Int = compareValues(o.label.toString().lowercase(), o1.label.toString().lowercase())
}
