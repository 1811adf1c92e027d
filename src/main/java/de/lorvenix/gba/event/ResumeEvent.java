/*
 * Carries no data. Subscribers tell this signal apart only by its class.
 */
package de.lorvenix.gba.event;

public class ResumeEvent {
    public ResumeEvent() {
    }
}
