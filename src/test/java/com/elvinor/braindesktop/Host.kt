/*
 * What the device would do for the program, shared by the start and the tests: turns on and
 * connects the accessibility services that are in the build, as the system does once the user
 * enables them.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.Service
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object Host {
    val services = listOf("com.elvinor.braindesktop.TaskbarService", "com.elvinor.braindesktop.WinKeyService")

    /** Enables and connects each service that is in the build; returns them. */
    fun connectServices(): List<Service> {
        val app = RuntimeEnvironment.getApplication()
        windows()
        val present = services.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            present.joinToString(":") { ComponentName(app, it).flattenToString() })
        return present.map { cls ->
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(cls as Class<Service>).create().get()
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
            service
        }
    }

    /**
     * What the device gives the app's windows: activity contexts tied to their display (the title
     * bar reads Activity.getDisplay), and a mounted external storage volume (the file manager's
     * Environment.isExternalStorageManager asks about the first one).
     */
    fun windows() {
        System.setProperty("robolectric.createActivityContexts", "true")
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage")
    }
}
