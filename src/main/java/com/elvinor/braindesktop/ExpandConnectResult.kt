/*
 * Handles the result of a Wi-Fi connect started from an expanded network row. It gets that row,
 * its button, the password field and whether the network is secured. A null string means success;
 * any other string is the error text shown to the user.
 */
package com.elvinor.braindesktop

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// A null result means success and refreshes the list; otherwise
// restore the button and surface the failure reason.
internal class ExpandConnectResult(
    private val panel: QuickPanel,
    private val row: LinearLayout,
    private val button: TextView,
    private val secure: Boolean,
    private val pass: EditText
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        // The busy flag is cleared first on every outcome, so the panel accepts new taps again.
        panel.busy = false
        if (result == null) {
            // On success it waits 2500 ms, then re-renders the Wi-Fi detail and returns without
            // touching the button.
            row.postDelayed({ panel.wifiDetail() }, 2500L)
            return
        }
        button.text = "Connect"
        // A secured network shows the error on the password field and focuses it for re-entry; an
        // open network gets a short toast instead.
        if (secure) {
            pass.error = result
            pass.requestFocus()
        } else {
            Toast.makeText(panel.ctx, result, Toast.LENGTH_SHORT).show()
        }
    }
}
