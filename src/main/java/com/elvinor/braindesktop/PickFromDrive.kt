/*
 * Extends the multi-document open contract so the system picker starts at the document roots of
 * the Drive storage provider.
 */
package com.elvinor.braindesktop

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/** Picker that opens at the roots of Drive's document provider. */
class PickFromDrive : ActivityResultContracts.OpenMultipleDocuments() {
    /**
     * Keeps the parent's intent, including the MIME types from input, and only adds the initial
     * URI extra.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildRootsUri(DRIVE_AUTHORITY),
        )

    private companion object {
        // Authority passed to buildRootsUri.
        const val DRIVE_AUTHORITY = "com.google.android.apps.docs.storage"
    }
}
