/*
 * Deferred action that calls raise for the stored app with the stored context when run.
 */
package com.elvinor.braindesktop

import android.content.Context
import com.elvinor.braindesktop.Taskbar.Companion.raise

private class RaiseAfterBringOver(val ctx: Context, val app: AppInfo) : () -> Unit {
    override fun invoke() {
            raise(ctx, app)
        }
}
