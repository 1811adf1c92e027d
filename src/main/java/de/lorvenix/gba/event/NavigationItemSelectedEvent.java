/*
 * Wraps one NavigationItem for posting. The item is fixed at construction, read through getItem
 * and never checked for null.
 */
package de.lorvenix.gba.event;

import de.lorvenix.gba.navigation.NavigationItem;

public class NavigationItemSelectedEvent {
    private final NavigationItem item;

    public NavigationItemSelectedEvent(NavigationItem item) {
        this.item = item;
    }

    public NavigationItem getItem() {
        return item;
    }
}
