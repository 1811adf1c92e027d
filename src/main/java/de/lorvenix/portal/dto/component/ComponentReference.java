/*
 * Describes one app component by name, reference, type, state, title and icon, each read through a
 * getter, with nothing here assigning them. The nested ComponentState marks a component as PUBLIC
 * or DRAFT.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;

public class ComponentReference implements Serializable {

    public enum ComponentState {
        PUBLIC,
        DRAFT
    }

    private String name;

    private String ref;

    /**
     * Holds one of the ComponentType constants, or null if it was never set.
     */
    private ComponentType type;

    private ComponentState state;

    private String title;

    private String icon;

    private String iconSet;

    public String getName() {
        return name;
    }

    public String getRef() {
        return ref;
    }

    public ComponentType getType() {
        return type;
    }

    public ComponentState getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconSet() {
        return iconSet;
    }
}
