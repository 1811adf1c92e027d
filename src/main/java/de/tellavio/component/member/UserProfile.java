/*
 * Holds a member profile's activation code, which has a setter, and the ids of its linked devices,
 * which stay null when never filled.
 */
package de.tellavio.component.member;

import java.util.List;

public class UserProfile {

    private String activationCode;

    // devices the profile is associated with
    private List<String> deviceIds;

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }
}
