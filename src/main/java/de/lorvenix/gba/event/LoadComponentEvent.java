package de.lorvenix.gba.event;

import java.util.ArrayList;
import java.util.List;

// Asks for a component (the DTO class clazz, id = component ref) to be loaded and posted on the bus
public class LoadComponentEvent {

    private final Class<?> clazz;

    private final String id;

    // true: a background load, the result shows no message to the user
    private final boolean quiet;

    // extra values for the loader (e.g. the OpenListDetailEvent, ComponentActivator.TYPE_BEACON)
    public final List<Object> args = new ArrayList<>();

    public LoadComponentEvent(Class<?> clazz) {
        this(clazz, null, false);
    }

    public LoadComponentEvent(Class<?> clazz, String id) {
        this(clazz, id, false);
    }

    public LoadComponentEvent(Class<?> clazz, String id, boolean quiet) {
        this.clazz = clazz;
        this.id = id;
        this.quiet = quiet;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getId() {
        return id;
    }

    public boolean isQuiet() {
        return quiet;
    }
}
