package de.lorvenix.gba.component.fileshare;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class FileShareFragment extends GbaFragment {
}
