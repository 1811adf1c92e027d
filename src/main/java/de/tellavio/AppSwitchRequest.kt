/*
 * Bundles app id, name, main activity and a nullable splash URL into one value.
 */
package de.tellavio

import de.lorvenix.gba.component.GbaMainActivity

data class AppSwitchRequest(val appId: String,
                            val appName: String,
                            val splashURL: String?,
                            val mainActivity: GbaMainActivity
)
