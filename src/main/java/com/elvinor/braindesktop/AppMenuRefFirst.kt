/*
 * Adapts MainActivity.showAppMenu into a two-argument function object that forwards each app and
 * anchor view.
 */
package com.elvinor.braindesktop

import android.view.View

class AppMenuRefFirst(private val receiver: MainActivity) : Function2<AppInfo, View, Unit> {
    override fun invoke(app: AppInfo, anchor: View) {
        receiver.showAppMenu(app, anchor)
    }

}
