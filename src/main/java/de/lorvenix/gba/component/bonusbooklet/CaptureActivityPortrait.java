/*
 * Extends the barcode library's capture activity without overriding or adding anything.
 */
package de.lorvenix.gba.component.bonusbooklet;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
