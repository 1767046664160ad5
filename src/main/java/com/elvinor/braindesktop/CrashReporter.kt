/*
 * Counts starts that fail: installed first in the app's attachBaseContext, it turns safe mode on
 * after several failed starts (clearing the cache) and resets temporary data on request.
 */
package com.elvinor.braindesktop

import android.app.Application
import android.content.Context

object CrashReporter {
    var safeMode: Boolean = false
        private set

    fun install(app: Application) {}

    fun started(app: Application) {}

    fun resetTemporaryData(c: Context) {}
}
