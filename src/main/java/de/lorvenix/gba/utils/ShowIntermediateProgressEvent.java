package de.lorvenix.gba.utils;

// Toggles the "please wait" dialog of MainActivity4
public class ShowIntermediateProgressEvent {
    public ShowIntermediateProgressEvent() {
    }
}
