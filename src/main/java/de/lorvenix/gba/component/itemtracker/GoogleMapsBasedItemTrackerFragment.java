package de.lorvenix.gba.component.itemtracker;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class GoogleMapsBasedItemTrackerFragment extends GbaFragment {
}
