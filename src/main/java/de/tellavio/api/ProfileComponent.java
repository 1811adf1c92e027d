package de.tellavio.api;

import de.tellavio.component.member.UserProfile;

public class ProfileComponent {

    // profile can be taken over by scanning an activation code
    private boolean codeActivation;

    // profile of this device, null if none
    private UserProfile userProfile;

    private String dynamicPageUrl;

    public boolean isCodeActivation() {
        return codeActivation;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public String getDynamicPageUrl() {
        return dynamicPageUrl;
    }
}
