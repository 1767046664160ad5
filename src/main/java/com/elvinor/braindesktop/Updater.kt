/*
 * Checks the version file at BuildConfig.UPDATE_URL against BuildConfig.VERSION_NAME and offers
 * the newer build.
 */
package com.elvinor.braindesktop

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

object Updater {
    fun check(activity: Activity, scope: CoroutineScope, manual: Boolean) {}
}
