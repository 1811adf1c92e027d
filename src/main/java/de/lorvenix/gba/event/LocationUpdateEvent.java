/*
 * Carries one Location, set once and never checked, so it may be null.
 */
package de.lorvenix.gba.event;

import android.location.Location;

public class LocationUpdateEvent {
    public final Location location;

    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}
