/*
 * Builds and immediately shows modal dialogs from plain arguments, and hands the user's choices
 * back through small callback interfaces. Most helpers use the material-dialogs library with
 * rounded corners, an optional icon and an optional message. One helper uses the AppCompat
 * AlertDialog builder instead. Each call builds a fresh dialog and keeps no state between calls,
 * and results come back only through the callbacks, never as return values.
 */
package de.tellavio

import android.content.Context
import android.text.InputType
import android.view.View

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.checkAllItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.uncheckAllItems

class DialogHelper {
    /**
     * Shows a title, an optional message and one button, and passes the dialog to positiveCallback
     * when that button is pressed.
     */
    fun showSingle(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        positiveText: String,
        positiveCallback: DialogClickCallback
    ) {
        MaterialDialog(ctx).show {
            // A null iconRes leaves the dialog without an icon instead of passing a resource id.
            if (iconRes != null) {
                icon(res = iconRes)
            }
            cornerRadius(16f)

            title(text = title)
            if (message != null) {
                message(text = message)
            }
            // The library closes the dialog on a button press by default, so the callback runs as
            // the dialog closes.
            positiveButton(text = positiveText) { positiveCallback.click(it) }
        }
    }

    /**
     * Builds the dialog with AppCompat's AlertDialog rather than MaterialDialog, so it takes the
     * platform dialog style without the rounded corners.
     */
    fun showSingleChoiceDialogClassic(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        items: List<CharSequence>,
        singleSelectCallback: SingleSelectCallback
    ) {

        val dialog = AlertDialog.Builder(ctx)
        dialog.setTitle(title)

        if (iconRes != null) {
            dialog.setIcon(iconRes)
        }

        // A checked index of -1 starts with nothing selected. Each tap reports the index and
        // items[i] as text. The dialog stays open until the callback dismisses it through di.
        dialog.setSingleChoiceItems(items.toTypedArray(), -1) { di, i ->

            singleSelectCallback.selected(di, i, items[i].toString())
        }
        dialog.show()

    }

    /**
     * Shows checkable items preset from initialSelection, with "Alle" and "Keine" buttons that
     * check or clear every item.
     */
    fun showMultiChoiceDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        items: List<CharSequence>,
        initialSelection: List<Int>,
        buttonText: String,
        multiSelectCallback: MultiSelectCallback
    ) {

        // The library takes the preselection as an IntArray, so listOf(0, 2) becomes [0, 2] and
        // checks the first and third items.
        val indices = initialSelection.toIntArray()

        MaterialDialog(ctx).show {
            if (iconRes != null) {
                icon(res = iconRes)
            }
            cornerRadius(16f)
            // Without this, pressing "Alle" or "Keine" would close the dialog before the user saw
            // the changed checks.
            noAutoDismiss()

            title(text = title)
            if (message != null) {
                message(text = message)
            }

            // By the library's default, this waits for the positive button, and then the callback
            // gets the checked indices and their texts.
            listItemsMultiChoice(
                items = items,
                initialSelection = indices
            ) { d, i, t ->
                multiSelectCallback.selected(d, i, t)
            }

            neutralButton(text = "Alle") {
                it.checkAllItems()
            }

            negativeButton(text = "Keine") {
                it.uncheckAllItems()
            }

            // Needs no click handler, because the checked items reach multiSelectCallback through
            // the list callback above.
            positiveButton(text = buttonText)
        }
    }

    fun showYesNoDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        positiveText: String,
        negativeText: String,
        positiveCallback: DialogClickCallback,
        negativeCallback: DialogClickCallback
    ) {
        MaterialDialog(ctx).show {
            if (iconRes != null) {
                icon(res = iconRes)
            }
            cornerRadius(16f)

            title(text = title)
            if (message != null) {
                message(text = message)
            }
            positiveButton(text = positiveText) { positiveCallback.click(it) }
            negativeButton(text = negativeText) { negativeCallback.click(it) }

        }
    }

    /**
     * Works like showYesNoDialog, but can embed a view built by the caller; a null view adds
     * nothing.
     */
    fun showCustomViewDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        view: View? = null,
        positiveText: String,
        negativeText: String,
        positiveCallback: DialogClickCallback,
        negativeCallback: DialogClickCallback
    ) {
        MaterialDialog(ctx).show {
            if (iconRes != null) {
                icon(res = iconRes)
            }
            cornerRadius(16f)

            title(text = title)
            if (message != null) {
                message(text = message)
            }
            if (view != null) {
                customView(view = view)
            }
            positiveButton(text = positiveText) { positiveCallback.click(it) }
            negativeButton(text = negativeText) { negativeCallback.click(it) }

        }
    }

    fun showPinDialog(
        ctx: Context,
        title: String,
        @DrawableRes iconRes: Int? = null,
        message: String?,
        inputCallback: InputCallback
    ) {
        MaterialDialog(ctx).show {
            if (iconRes != null) {
                icon(res = iconRes)
            }
            cornerRadius(16f)

            title(text = title)
            if (message != null) message(text = message)
            // Joining the text class with the password variation hides the typed characters;
            // input.toString() turns the CharSequence into a String.
            input(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { _, input ->
                inputCallback.input(input.toString())
            }
        }
    }
}
