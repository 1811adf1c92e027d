package de.lorvenix.gba.component.bonuscampaign;

import de.lorvenix.gba.GbaFragment;

/**
 * Named by the app's navigation; this version shows only its title (see GbaFragment.onCreateView).
 */
public class BonusCampaignFragment2 extends GbaFragment {
}
