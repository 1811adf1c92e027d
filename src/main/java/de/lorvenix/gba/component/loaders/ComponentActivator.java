package de.lorvenix.gba.component.loaders;

import de.lorvenix.portal.dto.DeviceInfo;

import java.util.List;

/**
 * Activation of components (by QR code or beacon). The activation runs in the subscriber of
 * LoadComponentEvent; its answer is posted as a ComponentActivatorResponse, which MainActivity4 shows.
 */
public class ComponentActivator {

    /** Argument of a LoadComponentEvent whose activation was triggered by a beacon. */
    public static final String TYPE_BEACON = "beacon";

    public static class ComponentActivatorResponse {

        /** Set by the first receiver that handled the response. */
        public boolean processed;

        public boolean success;

        /** No message on success. */
        public boolean quiet;

        /** The device info after the activation. */
        public DeviceInfo deviceInfo;

        /** Names of the activated components; the first one is selected. */
        public List<String> activatedComponents;
    }
}
