/*
 * Holds one contact Uri in a package-visible field, with no getter.
 */
package de.lorvenix.gba.component.chat;

import android.net.Uri;

public class ContactPickerResult {

    Uri contactUri;

    public ContactPickerResult(Uri uri) {
        this.contactUri = uri;
    }

}
