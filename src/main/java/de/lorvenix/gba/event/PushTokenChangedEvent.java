/*
 * Carries one token string, fixed at construction and unchecked, so it may be null.
 */
package de.lorvenix.gba.event;

public class PushTokenChangedEvent {
    private final String token;

    public PushTokenChangedEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
