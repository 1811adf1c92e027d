/*
 * Receives the checked indices and their item texts from a multi-choice dialog.
 */
package de.tellavio

import com.afollestad.materialdialogs.MaterialDialog

interface MultiSelectCallback {
    fun selected(dialog: MaterialDialog, indices: IntArray, items: List<CharSequence>)
}
