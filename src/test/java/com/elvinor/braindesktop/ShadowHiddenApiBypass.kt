/*
 * The host's answer to HiddenApiBypass: Robolectric runs the framework on the JVM, where no hidden
 * API is restricted, so every exemption holds at once (the library's own set-up needs ART).
 */
package com.elvinor.braindesktop

import org.lsposed.hiddenapibypass.HiddenApiBypass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HiddenApiBypass::class)
class ShadowHiddenApiBypass {
    companion object {
        @JvmStatic @Implementation
        fun __staticInitializer__() {}

        @JvmStatic @Implementation
        fun addHiddenApiExemptions(vararg signaturePrefixes: String): Boolean = true
    }
}
