package de.lorvenix.gba.component.gallery;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class GalleryFragment2 extends GbaFragment {
}
