/*
 * Forwards a click on the shortcut dialog's confirm button to
 * SettingsActivity.handleShortcutConfirm, passing along every widget and reference captured when
 * the dialog was built, plus the clicked view.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are mutable boxes kept by reference, so the handler reads whatever values were
 * written into them before the click.
 */
class ShortcutConfirmListener(
    private val text: EditText,
    private val keyRef: Ref.IntRef,
    private val appRef: Ref.ObjectRef<String?>,
    private val modsRef: Ref.IntRef,
    private val group: RadioGroup,
    private val button: RadioButton,
    private val item: Shortcuts.Item,
    private val activity: SettingsActivity,
    private val list: List<Pair<AppInfo?, String>>,
    private val spinner: Spinner,
    private val index: Int?,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        SettingsActivity.handleShortcutConfirm(text, keyRef, appRef, modsRef, group, button, item, activity, list, spinner, index, dialog, view)
    }
}
