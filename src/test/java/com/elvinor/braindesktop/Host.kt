/*
 * What the device would do for the program, shared by the start and the tests: turns on and
 * connects the accessibility services that are in the build, as the system does once the user
 * enables them. ShadowHiddenApiBypass (named in robolectric.properties) grants the hidden-API
 * exemption the app asks for at start: the host enforces no such limits, and the library's own
 * way in (sun.misc.Unsafe on ART) does not exist on the JVM.
 */
package com.elvinor.braindesktop

import android.app.Service
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.Robolectric
import org.lsposed.hiddenapibypass.HiddenApiBypass
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object Host {
    val services = listOf("com.elvinor.braindesktop.TaskbarService", "com.elvinor.braindesktop.WinKeyService")

    /** Enables and connects each service that is in the build; returns them. */
    fun connectServices(): List<Service> {
        val app = RuntimeEnvironment.getApplication()
        val present = services.mapNotNull { runCatching { Class.forName(it) }.getOrNull() }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            present.joinToString(":") { ComponentName(app, it).flattenToString() })
        return present.map { cls ->
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(cls as Class<Service>).create().get()
            cls.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
            service
        }
    }
}

@Implements(HiddenApiBypass::class)
class ShadowHiddenApiBypass {
    companion object {
        @JvmStatic @Implementation
        fun __staticInitializer__() {}

        @JvmStatic @Implementation
        fun addHiddenApiExemptions(vararg signaturePrefixes: String): Boolean = true
    }
}
