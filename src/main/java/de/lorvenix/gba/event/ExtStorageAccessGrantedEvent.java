/*
 * Carries no data; its type alone is the signal wherever it is posted.
 */
package de.lorvenix.gba.event;

public class ExtStorageAccessGrantedEvent {
    public ExtStorageAccessGrantedEvent() {
    }
}
