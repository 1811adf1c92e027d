/*
 * Carries an activation code and a string resource ID for a success message; UserProfileFragment
 * reads the code field directly within the package.
 */
package de.tellavio.component.member;

public class ProfileActivationRequest {
    String activationCode;
    int successMessageRes;

    public ProfileActivationRequest(String activationCode, int successMessageRes) {
        this.activationCode = activationCode;
        this.successMessageRes = successMessageRes;
    }

    public int getSuccessMessageRes() {
        return successMessageRes;
    }
}
