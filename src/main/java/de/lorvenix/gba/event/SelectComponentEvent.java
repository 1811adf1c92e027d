/*
 * Carries a component id and an optional string map, both fixed at construction. The map reference
 * is stored as passed.
 */
package de.lorvenix.gba.event;

import java.util.Map;

public class SelectComponentEvent {
    private final String componentId;

    // properties handed to the selected component (stored as Paper "lastNavArgs")
    private final Map<String, String> args;

    /**
     * This form leaves args null, so readers of getArgs must handle null.
     */
    public SelectComponentEvent(String componentId) {
        this(componentId, null);
    }

    public SelectComponentEvent(String componentId, Map<String, String> args) {
        this.componentId = componentId;
        this.args = args;
    }

    public String getComponentId() {
        return componentId;
    }

    public Map<String, String> getArgs() {
        return args;
    }
}
