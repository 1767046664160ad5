/*
 * Wraps MainActivity.showAppMenu as a Function2, passing each app and anchor view straight through
 * unchanged.
 */
package com.elvinor.braindesktop

import android.view.View

class AppMenuRefSecond(private val receiver: MainActivity) : Function2<AppInfo, View, Unit> {
    override fun invoke(app: AppInfo, anchor: View) {
        receiver.showAppMenu(app, anchor)
    }

}
