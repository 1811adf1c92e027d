/*
 * Single-method callback that is handed the MaterialDialog it reacts to.
 */
package de.tellavio

import com.afollestad.materialdialogs.MaterialDialog

interface DialogClickCallback {
    fun click(dialog: MaterialDialog)
}
