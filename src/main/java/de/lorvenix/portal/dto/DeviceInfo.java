/*
 * Holds the device's id, pin, admin flag, tokens and list of component references; the admin flag
 * is the only field with a setter. getComponentRefByName looks up one reference in that list.
 */
package de.lorvenix.portal.dto;

import de.lorvenix.portal.dto.component.ComponentReference;

import java.io.Serializable;
import java.util.List;

public class DeviceInfo implements Serializable {

    private String deviceId;

    private String pin;

    private boolean adminDevice;

    private String connectToken;

    private WebToken webToken;

    private List<ComponentReference> components;

    /**
     * Walks the list in order and returns the first reference whose name equals the argument. It
     * returns null when the list is null or nothing matches. A null argument never matches,
     * because entries with null names are skipped and String.equals(null) is false.
     */
    public ComponentReference getComponentRefByName(String name) {
        if (components == null) {
            return null;
        }
        for (ComponentReference ref : components) {
            if (ref.getName() != null && ref.getName().equals(name)) {
                return ref;
            }
        }
        return null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPin() {
        return pin;
    }

    public boolean isAdminDevice() {
        return adminDevice;
    }

    public void setAdminDevice(boolean adminDevice) {
        this.adminDevice = adminDevice;
    }

    public String getConnectToken() {
        return connectToken;
    }

    /**
     * The WebToken may be null; callers must check it before reading its value.
     */
    public WebToken getWebToken() {
        return webToken;
    }

    public List<ComponentReference> getComponents() {
        return components;
    }

    // token for the trusted web server (cookie "webToken")
    public static class WebToken implements Serializable {

        private String tokenValue;

        public String getTokenValue() {
            return tokenValue;
        }
    }
}
