/*
 * Shows only the input the selected action needs: the app picker button for "app", the text field
 * for "file" or "url", and neither for any other action.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import kotlin.Pair

class ActionSpinnerListener(
    private val pick: Button,
    private val field: EditText,
    private val actions: List<Pair<String, String>>,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        // The action comes from SettingsActivity.actionAt reading the spinner, not from pos.
        val action = SettingsActivity.actionAt(actions, spinner)
        pick.visibility = if (action == "app") View.VISIBLE else View.GONE
        field.visibility = if (action == "file" || action == "url") View.VISIBLE else View.GONE
        // The hint is set even while the field is hidden; every action other than file gets the
        // web example.
        field.hint = if (action == "file") "/storage/emulated/0/Download/report.pdf" else "example.com"
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
