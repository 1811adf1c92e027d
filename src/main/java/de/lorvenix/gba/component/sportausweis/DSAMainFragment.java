package de.lorvenix.gba.component.sportausweis;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class DSAMainFragment extends GbaFragment {
}
