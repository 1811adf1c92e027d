package de.lorvenix.gba.component.coupons;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class CouponFragment extends GbaFragment {
}
