package de.lorvenix.gba;

/**
 * What MainActivity4 needs to know of the fragment that is shown: the screen orientation it asks for.
 */
public interface IGbaFragment {

    int getRequestedOrientation();

}
