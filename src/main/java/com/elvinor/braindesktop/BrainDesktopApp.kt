/*
 * Sets up process-wide hooks at startup: crash reporting, preference migration, external display
 * registration, clipboard history and activity lifecycle tracking. The lifecycle callbacks count
 * this app's started activities other than MainActivity in ownWindows and tell WindowRefit each
 * time one opens or closes. WindowRefit is also told about the display at startup and on every
 * configuration change.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import org.lsposed.hiddenapibypass.HiddenApiBypass

class BrainDesktopApp : Application() {
    // Number of this app's own started activities other than the desktop.
    // Volatile: written on the main thread, read from elsewhere.
    companion object {
        @Volatile var ownWindows: Int = 0
            private set
    }

    /**
     * attachBaseContext runs before onCreate, so the reporter is in place for failures during the
     * rest of startup.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Install the crash reporter before anything else of ours runs.
        CrashReporter.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        CrashReporter.started(this)
        Prefs.migrateTaskbarDefaults(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            HiddenApiBypass.addHiddenApiExemptions("L")
        }
        ExternalDisplay.register(this)
        // Record every clipboard change into the clipboard history.
        runCatching {
            getSystemService(ClipboardManager::class.java)
                ?.addPrimaryClipChangedListener { ClipHistory.grab(this) }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Permissions can change while the app is in the background, so
            // re-check the prompt whenever an activity resumes.
            override fun onActivityResumed(activity: Activity) { PermissionPrompt.resumed(activity) }

            override fun onActivityStarted(activity: Activity) {
                if (activity !is MainActivity) {
                    ownWindows++
                    WindowRefit.ownWindow(activity.javaClass.name, on = true)
                }
            }
            override fun onActivityStopped(activity: Activity) {
                if (activity !is MainActivity) {
                    // Each start adds one and each stop removes one, clamped at zero so an
                    // unmatched stop cannot drive the count negative; e.g. a count of 0 followed
                    // by a stop stays 0.
                    ownWindows = maxOf(0, ownWindows - 1)
                    WindowRefit.ownWindow(activity.javaClass.name, on = false)
                }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // Called once at the end of onCreate so WindowRefit knows the starting display before any
        // configuration change arrives.
        WindowRefit.displayChanged(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        WindowRefit.displayChanged(this)
    }
}
