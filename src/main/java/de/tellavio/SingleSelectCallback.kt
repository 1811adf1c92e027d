/*
 * Receives the tapped position and its text from a single-choice dialog.
 */
package de.tellavio

import android.content.DialogInterface

interface SingleSelectCallback {
    fun selected(dialog: DialogInterface, index: Int, text: String)
}
