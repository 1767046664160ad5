package com.elvinor.braindesktop

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import kotlin.jvm.internal.Ref

/**
 * Passes the Ref boxes themselves rather than their current values, so handleClick reads and may
 * change whatever they hold at click time.
 */
class SettingsActivityClickListener(private val text: EditText, private val indexRef: Ref.IntRef, private val valueRef: Ref.ObjectRef<*>, private val positionRef: Ref.IntRef, private val group: RadioGroup, private val button: RadioButton, private val item: Shortcuts.Item, private val activity: SettingsActivity, private val list: List<*>, private val spinner: Spinner, private val value: Int?, private val dialog: AlertDialog) : View.OnClickListener {
  override fun onClick(view: View) = SettingsActivity.handleClick(text, indexRef, valueRef, positionRef, group, button, item, activity, list, spinner, value, dialog, view)
}
