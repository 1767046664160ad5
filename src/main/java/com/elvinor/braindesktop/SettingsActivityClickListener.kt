/*
 * Turns a view click into a call to SettingsActivity.handleClick, holding all the values that call
 * needs. The key, app and modifier Ref holders are shared mutable boxes, so handleClick reads and
 * updates the same values that the code building this listener holds.
 */
package com.elvinor.braindesktop

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class SettingsActivityClickListener(private val text: EditText, private val keyRef: Ref.IntRef, private val appRef: Ref.ObjectRef<*>, private val modsRef: Ref.IntRef, private val group: RadioGroup, private val button: RadioButton, private val item: Shortcuts.Item, private val activity: SettingsActivity, private val list: List<*>, private val spinner: Spinner, private val index: Int?, private val dialog: AlertDialog) : View.OnClickListener {
  /**
   * Passes all twelve captured values unchanged, with the clicked view last; a null index is
   * forwarded as is.
   */
  override fun onClick(view: View) = SettingsActivity.handleClick(text, keyRef, appRef, modsRef, group, button, item, activity, list, spinner, index, dialog, view)
}
