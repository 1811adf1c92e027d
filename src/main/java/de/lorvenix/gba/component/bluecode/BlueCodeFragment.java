package de.lorvenix.gba.component.bluecode;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class BlueCodeFragment extends GbaFragment {
}
