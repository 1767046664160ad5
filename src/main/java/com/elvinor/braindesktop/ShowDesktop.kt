/*
 * Callback that hands the context to MainActivity to show the desktop.
 */
package com.elvinor.braindesktop

import android.content.Context

class ShowDesktop(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        MainActivity.showDesktop(ctx)
    }
}
