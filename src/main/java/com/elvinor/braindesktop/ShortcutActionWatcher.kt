/*
 * Keeps a shortcut editor's inputs in step with its action spinner. Each selection shows the pick
 * button only for app actions and the text field only for file or url actions.
 */
package com.elvinor.braindesktop

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

class ShortcutActionWatcher(
    private val pick: Button,
    private val field: EditText,
    private val actions: List<Pair<String, String>>,
    private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val type = SettingsActivity.editShortcutActionAt(actions, spinner)
        pick.visibility = if (type == "app") View.VISIBLE else View.GONE
        field.visibility =
            if (type == "file" || type == "url") View.VISIBLE else View.GONE
        // Any type other than file, including url, gets the web-address hint.
        field.hint = if (type == "file")
            "/storage/emulated/0/Download/report.pdf"
        else
            "example.com"
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
