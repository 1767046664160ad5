/*
 * The Settings window: personalize (wallpaper, desktop style, start icon, taskbar, scale, key
 * sounds), system (shortcut editor, external display, clipboard, terminal shell, ...) and about
 * pages, each setting a row wired to the helper classes written for it.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import kotlin.jvm.internal.Ref

class SettingsActivity : ScaledActivity() {

    var keyCfg = KeySound.Config()
    val keySlotBtns = arrayOfNulls<Button>(4)
    var startIconBtn: Button? = null
    var alwaysSw: SwitchCompat? = null
    var accent = 0
    var ink = 0

    val pickStartIcon: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { }
    val pickWallpaper: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { }

    fun saveKeySound(slot: Int = 0) {}

    fun keySlotLabel(slot: Int): String = TODO("body")

    fun winKeyOn(): Boolean = false

    fun startIconLabel(key: String): String = TODO("body")

    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        fun actionAt(actions: List<Pair<String, String>>, spinner: Spinner): String = TODO("body")

        fun editShortcutActionAt(actions: List<Pair<String, String>>, spinner: Spinner): String = TODO("body")

        fun buildWallpaperPickerRing(radius: Float, activity: SettingsActivity): Drawable = TODO("body")

        fun handleShortcutConfirm(
            text: EditText, typeRef: Ref.IntRef, labelRef: Ref.ObjectRef<String?>, indexRef: Ref.IntRef,
            group: RadioGroup, button: RadioButton, item: Shortcuts.Item, activity: SettingsActivity,
            list: List<Pair<AppInfo?, String>>, spinner: Spinner, selected: Int?, dialog: AlertDialog, view: View
        ) {}

        fun handleClick(
            text: EditText, indexRef: Ref.IntRef, valueRef: Ref.ObjectRef<*>, positionRef: Ref.IntRef,
            group: RadioGroup, button: RadioButton, item: Shortcuts.Item, activity: SettingsActivity,
            list: List<*>, spinner: Spinner, value: Int?, dialog: AlertDialog, view: View
        ) {}
    }
}
