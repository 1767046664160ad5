/*
 * J15: CustomIcon.change opens IconPickActivity; a gallery image chosen there becomes the app's icon
 * on its taskbar tile and in the start menu's list (which the desktop draws from too), and "Reset to
 * default" brings the app's own icon back. Then a cancelled pick, and when reset is offered.
 */
package com.elvinor.braindesktop

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CustomIconTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = "org.example.notes"

    /** An installed, launchable app with a running tile on the taskbar. */
    private fun installed(): AppInfo {
        val pm = shadowOf(app.packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val info = Taskbar.appInfo(app, pkg)!!
        Taskbar.running[pkg] = info
        return info
    }

    /** Opens the picker as the app menu does and picks the [option]th entry. */
    private fun pick(info: AppInfo, option: String): IconPickActivity {
        CustomIcon.change(app, info)
        val picker = Robolectric.buildActivity(IconPickActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        shadowOf(dialog).clickOnItem(items.indexOf(option))
        return picker
    }

    @Test
    fun galleryImageBecomesTheIconAndResetBringsTheOriginalBack() {
        val original = installed()
        val picker = pick(original, "Choose from gallery")
        val image = File(app.cacheDir, "photo.png").apply { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", this) }
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(picker.isFinishing)
        val custom = Taskbar.runningApp(pkg)!!.icon
        assertTrue(custom is BitmapDrawable && original.icon !is BitmapDrawable)
        assertEquals(192 to 192, custom.intrinsicWidth to custom.intrinsicHeight)   // the cropped square
        val listed = StartMenu.apps(app).single { it.packageName == pkg }.icon
        assertEquals(192, (listed as BitmapDrawable).bitmap.width)

        pick(original, "Reset to default")
        assertFalse(CustomIcon.has(app, pkg))
        assertEquals(original.icon.javaClass, Taskbar.runningApp(pkg)!!.icon.javaClass)
        assertEquals(original.icon.javaClass, StartMenu.apps(app).single { it.packageName == pkg }.icon.javaClass)
    }

    @Test
    fun cancelledPickKeepsTheIconAndResetIsOfferedOnlyForACustomOne() {
        val original = installed()
        val picker = pick(original, "Choose from gallery")
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(picker.isFinishing)
        assertFalse(CustomIcon.has(app, pkg))
        CustomIcon.change(app, original)
        Robolectric.buildActivity(IconPickActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(1, (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.adapter.count)
    }
}
