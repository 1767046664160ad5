/*
 * Spawns a local /system/bin/sh on a pseudo-terminal, reporting readiness by whether that binary
 * is executable. open builds the child's environment from the terminal type, app-private home and
 * temp directories, a PATH and whichever listed Android variables the app itself has, then appends
 * the caller's entries and hands the array to TerminalSession with a fixed 2000-line scrollback.
 */
package com.elvinor.braindesktop.terminal

import android.content.Context
import java.io.File

class AndroidShellBackend(private val context: Context) : TerminalBackend {

    override fun info(): RuntimeInfo =
        RuntimeInfo(ready = File(SHELL).canExecute(), label = "Android Shell")

    override fun open(cfg: SessionConfig, listener: TerminalSession.Listener): TerminalSession {
        val env = buildList {
            add("TERM=xterm-256color")
            add("HOME=${context.filesDir.absolutePath}")
            add("TMPDIR=${context.cacheDir.absolutePath}")
            // Falls back to the stock system bins when the app has no PATH of its own.
            add("PATH=${System.getenv("PATH") ?: "/product/bin:/apex/com.android.runtime/bin:/system/bin:/system/xbin"}")
            PASS_THROUGH.forEach { k -> System.getenv(k)?.let { add("$k=$it") } }
            // Caller entries go last, so a key such as HOME supplied in cfg.env appears twice in
            // the array, after the default.
            addAll(cfg.env)
        }
        return TerminalSession(SHELL, cfg.cwd, arrayOf("sh"), env.toTypedArray(), SCROLLBACK, listener)
    }

    private companion object {
        const val SHELL = "/system/bin/sh"
        const val SCROLLBACK = 2000

        // Copied from the app's own environment when set
        val PASS_THROUGH = listOf(
            "ANDROID_ROOT", "ANDROID_DATA", "ANDROID_ART_ROOT", "ANDROID_I18N_ROOT",
            "ANDROID_TZDATA_ROOT", "ANDROID_RUNTIME_ROOT", "ANDROID_STORAGE",
            "EXTERNAL_STORAGE", "BOOTCLASSPATH", "DEX2OATBOOTCLASSPATH", "SYSTEMSERVERCLASSPATH",
        )
    }
}
