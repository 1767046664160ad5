/*
 * What the device would do for the program, shared by the start and the tests: turns on and
 * connects the accessibility services that are in the build, as the system does once the user
 * enables them, hands them keys as the system does, mounts the storage, forgets what an earlier
 * test's process left in the JVM, and installs the stand-in runtime app that terminal runtime tabs
 * bind.
 */
package com.elvinor.braindesktop

import android.accessibilityservice.AccessibilityService
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.KeyEvent
import androidx.core.content.FileProvider
import com.elvinor.braindesktop.terminal.BrainCodeRuntimeBackend
import id.elvinor.runtime.RuntimeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val services = listOf("com.elvinor.braindesktop.TaskbarService", "com.elvinor.braindesktop.WinKeyService")

    private val connected = mutableListOf<Service>()

    /** Enables and connects each service that is in the build; returns them. */
    fun connectServices(): List<Service> {
        val app = RuntimeEnvironment.getApplication()
        endServices()
        storage()
        installRuntime()
        val present = services.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            present.joinToString(":") { ComponentName(app, it).flattenToString() })
        return present.map { cls ->
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(cls as Class<Service>).create().get()
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
            service
        }.also { connected += it }
    }

    /** Stops the connected services, as the system does when they are turned off. */
    fun endServices() {
        connected.forEach { it.onDestroy() }
        connected.clear()
    }

    /** Hands a key to an accessibility service as the system does with the keys it filters. */
    fun key(service: AccessibilityService, e: KeyEvent) = AccessibilityService::class.java
        .getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }.invoke(service, e) as Boolean

    /** A mounted external storage volume (the file manager's isExternalStorageManager asks about it). */
    fun storage() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage")
    }

    /**
     * Each test is a new process to the app, but the JVM keeps FileProvider's cache of folders,
     * which Robolectric moves for every test: this empties it.
     */
    fun newProcess() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Installs stubs/id/elvinor/runtime's RuntimeService as the first runtime package the terminal
     * looks for, so that its id.elvinor.runtime.BIND intent resolves and binds to it.
     */
    fun installRuntime() {
        val app = RuntimeEnvironment.getApplication()
        val bind = Intent(BrainCodeRuntimeBackend.BIND).setPackage(BrainCodeRuntimeBackend.PACKAGES.first())
        val component = ComponentName(bind.`package`!!, RuntimeService::class.java.name)
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(bind.action))
        }
        val binder = Robolectric.buildService(RuntimeService::class.java, bind).create().get().onBind(bind)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder)
    }
}
