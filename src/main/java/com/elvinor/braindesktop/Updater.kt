/*
 * Checks for a newer build. check reads the version file at BuildConfig.UPDATE_URL (or at the
 * address in the system property braindesktop.update_url, which points it at another machine):
 * its first line is the newest version name and its second, when present, the address of that
 * build's APK, relative to the version file. A version above BuildConfig.VERSION_NAME is offered
 * in a dialog. Update opens the store page for the Play build (or when no APK is named); other
 * builds download the APK and hand it to Android's installer, once Android lets this app install
 * (PermissionPrompt.INSTALL). A manual check also says when nothing is newer or the check failed.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Updater {
    private const val URL_PROPERTY = "braindesktop.update_url"

    fun check(activity: Activity, scope: CoroutineScope, manual: Boolean) {
        scope.launch {
            val base = URL(System.getProperty(URL_PROPERTY) ?: BuildConfig.UPDATE_URL)
            val lines = withContext(Dispatchers.IO) {
                runCatching { get(base) { it.reader().readLines() } }.getOrNull()
            }?.map { it.trim() }?.filter { it.isNotEmpty() }
            val latest = lines?.firstOrNull()
            when {
                latest == null -> if (manual) toast(activity, "Can't check for updates")
                newer(latest, BuildConfig.VERSION_NAME) ->
                    offer(activity, scope, latest, lines.getOrNull(1)?.let { URL(base, it) })
                manual -> toast(activity, "Brain Desktop is up to date (${BuildConfig.VERSION_NAME})")
            }
        }
    }

    /** Whether version [a] is above [b], number by number: 1.0.10 is above 1.0.9. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    private fun <T> get(url: URL, read: (InputStream) -> T): T {
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            return conn.inputStream.use(read)
        } finally {
            conn.disconnect()
        }
    }

    private fun offer(a: Activity, scope: CoroutineScope, version: String, apk: URL?) {
        if (a.isFinishing || a.isDestroyed) return
        AlertDialog.Builder(a)
            .setTitle("Update available")
            .setMessage("Brain Desktop $version is available. This is ${BuildConfig.VERSION_NAME}.")
            .setPositiveButton("Update") { _, _ -> update(a, scope, apk) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun update(a: Activity, scope: CoroutineScope, apk: URL?) {
        if (BuildConfig.PLAY || apk == null) {
            if (!PermissionPrompt.go(a, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${a.packageName}"))))
                PermissionPrompt.go(a, Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${a.packageName}")))
            return
        }
        if (!a.packageManager.canRequestPackageInstalls()) {
            PermissionPrompt.ask(a, PermissionPrompt.INSTALL,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}")))
            return
        }
        scope.launch {
            val file = File(a.getExternalFilesDir(null), "update.apk")
            val done = withContext(Dispatchers.IO) {
                runCatching { get(apk) { input -> file.outputStream().use { input.copyTo(it) } } }.isSuccess
            }
            val uri = if (done) runCatching { FileProvider.getUriForFile(a, "${a.packageName}.files", file) }.getOrNull() else null
            if (uri == null) { toast(a, "Can't download the update"); return@launch }
            PermissionPrompt.go(a, Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }

    private fun toast(a: Activity, text: String) = Toast.makeText(a, text, Toast.LENGTH_SHORT).show()
}
