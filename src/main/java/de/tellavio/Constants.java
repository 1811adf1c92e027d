/*
 * Action strings for the play, pause and destroy broadcasts, shared across the app.
 */
package de.tellavio;

/**
 * Constants shared across entire app
 */
public interface Constants {

    String BROADCAST_MEDIA_PLAY = "de.tellavio.broadcast.play";
    String BROADCAST_MEDIA_PAUSE = "de.tellavio.broadcast.pause";
    String BROADCAST_DESTROY = "de.tellavio.broadcast.destroy";
}
