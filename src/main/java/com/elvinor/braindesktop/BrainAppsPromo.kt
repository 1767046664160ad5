/*
 * Lists companion apps with their two package names, filters out those already on the device, and
 * opens the store page for a chosen one. notInstalled checks each name with the package manager
 * and keeps an app only when both lookups fail. openPlayPage tries the store app's link scheme
 * first, then the web page, and finally shows a short message.
 */
package com.elvinor.braindesktop

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

/**
 * Companion apps that can be promoted to the user.
 *
 * Each entry carries two package names: the one on Google Play and the one
 * used for direct installs. An app counts as installed under either name.
 */
object BrainAppsPromo {

    data class App(val name: String, val play: String, val direct: String, val icon: Int)

    val APPS = listOf(
        App("Brain Browser", "com.elvinor.brainbrowser", "id.elvinor.browser", R.drawable.promo_icon_browser),
        App("Brain Office", "id.elvinor.brainoffice", "id.elvinor.office", R.drawable.promo_icon_office),
        App("Brain PDF", "id.elvinor.pdf", "com.elvinor.brainpdf", R.drawable.promo_icon_pdf),
        App("Brain CAD", "id.elvinor.cad", "com.braincad.app", R.drawable.promo_icon_cad),
        App("Brain Code", "com.elvinor.braincode", "id.elvinor.code", R.drawable.promo_icon_code),
        App("Brain Draw", "id.elvinor.draw", "com.elvinor.draw", R.drawable.promo_icon_draw),
        App("Brain Photo", "id.elvinor.photo", "com.elvinor.photo", R.drawable.promo_icon_photo),
    )

    /**
     * getPackageInfo throws when the package is absent; runCatching turns any exception into
     * false, so a failed lookup counts as not installed.
     */
    private fun installed(pm: PackageManager, pkg: String) =
        runCatching { pm.getPackageInfo(pkg, 0) }.isSuccess

    /** The promo apps not yet on this device, under either known name. */
    fun notInstalled(c: Context): List<App> {
        val pm = c.packageManager
        return APPS.filter { !installed(pm, it.play) && !installed(pm, it.direct) }
    }

    /**
     * Only the play name goes into the store links, even for apps usually installed under the
     * direct name; FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity.
     */
    fun openPlayPage(c: Context, app: App) {
        try {
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.play}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            // Falls back to the https store page, which a browser can open when no app handles
            // market: links.
            try {
                c.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${app.play}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(c, "Google Play is not available", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
