/*
 * Counts the starts that fail. install, from the application's attachBaseContext, puts in a handler
 * for uncaught exceptions: one thrown while the start is still young (START_MS) counts as a failed
 * start, in a file that outlives the process. started, from onCreate, reads that count: after
 * LIMIT failed starts in a row this process runs in safe mode and the cache is cleared, as
 * MainActivity's safe-mode dialog tells the user. A start that lives START_MS clears the count.
 */
package com.elvinor.braindesktop

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object CrashReporter {
    private const val LIMIT = 3
    private const val START_MS = 10_000L

    /** Set for a start that follows LIMIT failed ones. */
    @Volatile var safeMode = false
        private set

    @Volatile private var starting = true
    private var app: Application? = null
    private var next: Thread.UncaughtExceptionHandler? = null

    private val handler = Thread.UncaughtExceptionHandler { t, e ->
        // Written at once: the process is about to end.
        app?.let { if (starting) runCatching { file(it).writeText("${failed(it) + 1}") } }
        next?.uncaughtException(t, e)
    }

    private fun file(c: Context) = File(c.filesDir, "failed_starts")

    private fun failed(c: Context) = runCatching { file(c).readText().trim().toInt() }.getOrDefault(0)

    fun install(app: Application) {
        this.app = app
        starting = true
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === handler) return
        next = current
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    fun started(app: Application) {
        safeMode = failed(app) >= LIMIT
        if (safeMode) {
            app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
            file(app).delete()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            starting = false
            file(app).delete()
        }, START_MS)
    }

    /** The safe-mode dialog's reset: drops the caches and the remembered app list. */
    fun resetTemporaryData(c: Context) {
        listOfNotNull(c.cacheDir, c.codeCacheDir, c.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        MainActivity.cachedApps = null
    }
}
