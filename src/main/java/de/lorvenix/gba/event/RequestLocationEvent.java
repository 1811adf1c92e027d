package de.lorvenix.gba.event;

public class RequestLocationEvent {
    // false: deliver the last known position once; true: also keep sending updates
    public final boolean startListener;

    public RequestLocationEvent() {
        this(false);
    }

    public RequestLocationEvent(boolean startListener) {
        this.startListener = startListener;
    }
}
